package at.privadex.grundton.audio

import kotlin.math.exp
import kotlin.random.Random

/**
 * A pool of short amplitude-shaped noise bursts: each "spawns" through a
 * band-pass with a fast attack and a quick exponential release, then
 * vanishes.
 *
 * Two one-pole decays give the envelope a tiny attack ramp without any
 * branching in the audio loop.
 */
internal class BurstPool(private val sampleRate: Int, private val voices: Int) {
    /** This sample's pooled output, panned, ready to mix into a channel. */
    var outL = 0f; private set
    var outR = 0f; private set

    private val slow = FloatArray(voices)      // slow decay from 1 (the release)
    private val fast = FloatArray(voices)      // fast decay from 1, subtracted for the attack
    private val slowDecay = FloatArray(voices)
    private val fastDecay = FloatArray(voices)
    private val amp = FloatArray(voices)
    private val pan = FloatArray(voices)       // -1 left .. +1 right
    private val tuning = FloatArray(voices)
    private val resonance = FloatArray(voices)    // 1/q
    private val active = BooleanArray(voices)
    private val filters = Array(voices) { Svf() }

    /**
     * Start a burst on the first free voice (silently dropped when the pool
     * is full, which caps the texture density by construction).
     */
    fun spawn(
        centerHz: Float,
        q: Float,
        attackSeconds: Float,
        decaySeconds: Float,
        amplitude: Float,
        panning: Float,
    ) {
        for (v in 0 until voices) {
            if (!active[v]) {
                tuning[v] = svfF(centerHz, sampleRate)
                resonance[v] = 1f / q
                // Per-sample factor that falls to 1/e after decaySeconds; at 48000 Hz and 0.2 s it
                // is exp(-1/9600) ≈ 0.999896.
                slowDecay[v] = exp(-1.0 / (sampleRate * decaySeconds)).toFloat()
                fastDecay[v] = exp(-1.0 / (sampleRate * attackSeconds)).toFloat()
                slow[v] = 1f
                fast[v] = 1f
                amp[v] = amplitude
                pan[v] = panning
                // A reused voice would otherwise ring with the previous burst's filter state.
                filters[v].reset()
                active[v] = true
                return
            }
        }
    }

    fun next(rnd: Random) {
        var l = 0f
        var r = 0f
        for (v in 0 until voices) {
            if (!active[v]) continue
            // Both decays start at 1, so the envelope starts at 0, rises while fast falls quicker,
            // then follows slow; it stays positive only while the attack is shorter than the
            // decay.
            val env = slow[v] - fast[v]
            // The slow check keeps a fresh voice alive on its first sample, where the envelope is
            // exactly 0.
            if (env < 0.0005f && slow[v] < 0.05f) {
                active[v] = false
                continue
            }
            filters[v].step(rnd.nextFloat() * 2f - 1f, tuning[v], resonance[v])
            val s = filters[v].band * env * amp[v]
            // Decays are applied after the read, so a burst's first sample is silent.
            slow[v] *= slowDecay[v]
            fast[v] *= fastDecay[v]
            val p = pan[v]
            // Linear pan: the two gains always sum to 1, and p = 0 gives 0.5 per ear.
            l += s * (0.5f - 0.5f * p)
            r += s * (0.5f + 0.5f * p)
        }
        // Written every call, so both outputs read 0 when no voice is active.
        outL = l
        outR = r
    }
}
