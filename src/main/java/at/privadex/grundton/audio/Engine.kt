package at.privadex.grundton.audio

import at.privadex.grundton.model.Ambience
import at.privadex.grundton.model.Layer
import at.privadex.grundton.model.LayerMix
import at.privadex.grundton.model.Levels
import at.privadex.grundton.model.SoundState
import at.privadex.grundton.model.Timbre
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The mixer behind [PlaybackService]'s audio thread. Each [render] reads [SoundState] and
 * [LayerMix] afresh, mixes every layer that is on, applies the master level, the fade-in and the
 * sleep timer's fade-out, and limits the sum to ±[CEILING]. Time counts in frames rendered, so a
 * pause (no render) holds the ramp and the timer.
 */
internal class Engine(private val sampleRate: Int) {
    private val heart = HeartGen(sampleRate)
    private val iso = IsoGen(sampleRate)
    private val rain = RainGen(sampleRate)
    private val ocean = OceanGen(sampleRate)
    private val forest = ForestGen(sampleRate)
    private val storm = StormGen(sampleRate)

    private var timbre: Timbre? = null
    private var phases = DoubleArray(0)
    private var steps = DoubleArray(0)
    private var panL = FloatArray(0)
    private var panR = FloatArray(0)

    /** Frames of playing time so far. */
    private var played = 0L
    private var timerMinutes = -1
    private var timerStart = 0L
    private var limiterGain = 1f
    private val release = onePole(0.8f, sampleRate)

    /**
     * Fills [out] with stereo PCM16 little-endian frames. Returns false once the sleep timer has
     * run out: the frames after that point are silent.
     */
    fun render(out: ByteArray): Boolean {
        val frames = out.size / 4
        val t = SoundState.timbre.value
        if (t != timbre) setTimbre(t)
        val toneGain = if (SoundState.toneEnabled.value) Levels.tone(SoundState.humLevel.value) / t.norm else 0f
        val heartGain = if (SoundState.heartbeatEnabled.value) Levels.heartbeat(SoundState.heartbeatLevel.value) else 0f
        val bpm = SoundState.heartbeatBpm.value
        val scene = SoundState.ambience.value
        val sceneGain = Levels.ambience(SoundState.ambienceLevel.value)
        val layers = Layer.entries.filter { it.ambience == scene }.map { LayerMix.gain(it) * sceneGain }
        val carrier = SoundState.isochronicCarrier.value
        val isoGain = if (SoundState.isochronicEnabled.value) carrier.trim * Levels.isochronic(SoundState.isochronicLevel.value) else 0f
        val master = SoundState.masterLevel.value
        val fadeInFrames = SoundState.FADE_IN_SECONDS * sampleRate

        val minutes = SoundState.timerMinutes.value
        if (minutes != timerMinutes) {
            // A new timer counts down from its full length from the moment it is set.
            timerMinutes = minutes
            timerStart = played
        }
        val timerFrames = minutes * 60L * sampleRate
        val fadeFrames = SoundState.fadeMinutes.value * 60L * sampleRate
        var left = timerFrames - (played - timerStart)
        var minGain = 1f

        for (i in 0 until frames) {
            var l = 0f
            var r = 0f
            if (toneGain > 0f) {
                for (p in phases.indices) {
                    val s = SineTable.at(phases[p])
                    l += s * panL[p]
                    r += s * panR[p]
                    phases[p] += steps[p]
                    if (phases[p] >= 1.0) phases[p] -= 1.0
                }
                l *= toneGain
                r *= toneGain
            }
            if (heartGain > 0f) {
                heart.next(bpm)
                l += heart.out * heartGain
                r += heart.out * heartGain
            }
            when (scene) {
                Ambience.NONE -> Unit
                Ambience.RAIN -> {
                    rain.next()
                    l += rain.bedL * layers[0] + rain.dropL * layers[1]
                    r += rain.bedR * layers[0] + rain.dropR * layers[1]
                }
                Ambience.OCEAN -> {
                    ocean.next()
                    l += ocean.outL * sceneGain
                    r += ocean.outR * sceneGain
                }
                Ambience.FOREST -> {
                    forest.next()
                    l += forest.leavesL * layers[0] + forest.birdsL * layers[1] + forest.brookL * layers[2]
                    r += forest.leavesR * layers[0] + forest.birdsR * layers[1] + forest.brookR * layers[2]
                }
                Ambience.STORM -> {
                    storm.next()
                    l += storm.windL * layers[0] + storm.rainL * layers[1] + storm.thunderL * layers[2]
                    r += storm.windR * layers[0] + storm.rainR * layers[1] + storm.thunderR * layers[2]
                }
            }
            if (isoGain > 0f) {
                iso.next(carrier.hz, isoRate())
                l += iso.out * isoGain
                r += iso.out * isoGain
            }

            var gain = master * minOf(1f, played / fadeInFrames)
            if (minutes > 0) {
                if (left <= 0) {
                    out.fill(0, i * 4)
                    break
                }
                if (left < fadeFrames) gain *= left.toFloat() / fadeFrames
                left--
            }
            l *= gain
            r *= gain

            // Limiter: instant attack down to the ceiling, slow release back to unity.
            val peak = max(abs(l), abs(r))
            if (peak * limiterGain > CEILING) limiterGain = CEILING / peak
            if (limiterGain < minGain) minGain = limiterGain
            putSample(out, i * 4, l * limiterGain)
            putSample(out, i * 4 + 2, r * limiterGain)
            limiterGain += (1f - limiterGain) * release
            played++
        }
        left = left.coerceAtLeast(0)
        publish(if (minutes > 0) left * 1000 / sampleRate else -1, minutes > 0 && left < fadeFrames, minGain)
        return minutes <= 0 || left > 0
    }

    /** The pulse rate, moving from the start rate to the end rate over the ramp, then holding. */
    private fun isoRate(): Float {
        val start = SoundState.isochronicRate.value
        val minutes = SoundState.isochronicRampMinutes.value
        if (minutes <= 0) return start
        val progress = minOf(1f, played.toFloat() / (minutes * 60f * sampleRate))
        return start + (SoundState.isochronicEndRate.value - start) * progress
    }

    private fun setTimbre(t: Timbre) {
        timbre = t
        phases = DoubleArray(t.partials.size)
        steps = DoubleArray(t.partials.size) { t.partials[it].freq / sampleRate }
        // Equal-power pan, as Timbre.norm assumes.
        panL = FloatArray(t.partials.size) { t.partials[it].amp * sqrt(0.5f * (1f - t.partials[it].pan.coerceIn(-1f, 1f))) }
        panR = FloatArray(t.partials.size) { t.partials[it].amp * sqrt(0.5f * (1f + t.partials[it].pan.coerceIn(-1f, 1f))) }
    }

    /** Publishes the time left (only as whole seconds change), fading and the limiter's work. */
    private fun publish(remainingMs: Long, fading: Boolean, minGain: Float) {
        val old = SoundState.remainingMs.value
        if (remainingMs < 0 || old < 0 || remainingMs / 1000 != old / 1000 || remainingMs == 0L) {
            SoundState.remainingMs.value = remainingMs
        }
        SoundState.isFading.value = fading
        SoundState.limiterLevel.value = when {
            minGain < HARD_GAIN -> 2
            minGain < EASE_GAIN -> 1
            else -> 0
        }
    }

    private fun putSample(out: ByteArray, at: Int, x: Float) {
        val v = (x * 32767f).toInt()
        out[at] = v.toByte()
        out[at + 1] = (v shr 8).toByte()
    }

    private companion object {
        /** The limiter keeps every sample within this. */
        const val CEILING = 0.98f
        /** Gains below this (about -0.3 dB) count as easing, below HARD_GAIN (-6 dB) as holding hard. */
        const val EASE_GAIN = 0.97f
        const val HARD_GAIN = 0.5f
    }
}
