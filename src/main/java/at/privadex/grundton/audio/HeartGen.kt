package at.privadex.grundton.audio

import kotlin.math.exp

/**
 * The heart. Lub–dub at the given rate: two low thumps per beat (~46 Hz
 * and ~56 Hz, plus one short harmonic each for chest-wall knock), the
 * second starting 0.30 s after the first.
 */
internal class HeartGen(private val sampleRate: Int) {
    var out = 0f
        private set

    private var time = 0.0

    fun next(bpm: Int) {
        // At 60 bpm the period is 1 s; bpm outside 30..100 is clamped.
        val period = 60.0 / bpm.coerceIn(30, 100)
        val sample = thump(time, 1.0, 46.0) + thump(time - 0.30, 0.62, 56.0)
        out = sample.toFloat() * BEAT_GAIN

        time += 1.0 / sampleRate
        if (time >= period) time -= period
        // When the period shrinks mid-beat, one subtraction may still leave time past it, so the
        // phase restarts.
        if (time >= period) time = 0.0
    }

    private fun thump(u: Double, amp: Double, freq: Double): Double {
        // Each thump is silent outside 0..0.45 s of its own start; the second starts at 0.30 s.
        if (u < 0.0 || u > 0.45) return 0.0
        val body = exp(-u / 0.055)
        val thud = exp(-u / 0.018)
        return (SineTable.at(freq * u) * body + SineTable.at(2.0 * freq * u) * 0.35 * thud) * amp
    }

    private companion object {
        /** Output gain of the beat. */
        const val BEAT_GAIN = 0.62f
    }
}
