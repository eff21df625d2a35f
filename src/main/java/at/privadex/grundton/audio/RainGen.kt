package at.privadex.grundton.audio

import kotlin.random.Random

/**
 * Rain, as two stereo stems: [bedL]/[bedR], the steady hiss of the rainfall (pink noise band-
 * passed between about 500 Hz and 7 kHz, decorrelated per ear), and [dropL]/[dropR], distinct
 * drops (short bright [BurstPool] bursts at random moments, panned).
 */
internal class RainGen(private val sampleRate: Int, seed: Int = 0x5A1) {
    var bedL = 0f; private set
    var bedR = 0f; private set
    var dropL = 0f; private set
    var dropR = 0f; private set

    private val rnd = Random(seed)
    private val pinkL = Pink()
    private val pinkR = Pink()
    private var lowL = 0f
    private var lowR = 0f
    private var hissL = 0f
    private var hissR = 0f
    private val lowA = onePole(500f, sampleRate)
    private val hissA = onePole(7000f, sampleRate)
    private val drops = BurstPool(sampleRate, voices = 10)
    /** A slow breath in the downpour, so the bed is not a flat hiss. */
    private val swell = Swell(sampleRate, 9.1, 13.7, 21.3)
    /** Per-sample chance of a drop, averaging 14 drops a second. */
    private val spawnProbability = 14f / sampleRate

    fun next() {
        val s = 0.75f + 0.25f * swell.value()
        swell.advance()

        val wL = pinkL.next(rnd.nextFloat() * 2f - 1f)
        val wR = pinkR.next(rnd.nextFloat() * 2f - 1f)
        hissL += (wL - hissL) * hissA
        hissR += (wR - hissR) * hissA
        lowL += (hissL - lowL) * lowA
        lowR += (hissR - lowR) * lowA
        bedL = (hissL - lowL) * s * BED_GAIN
        bedR = (hissR - lowR) * s * BED_GAIN

        if (rnd.nextFloat() < spawnProbability) {
            drops.spawn(
                centerHz = 1800f + rnd.nextFloat() * 3200f,
                q = 2.5f + rnd.nextFloat() * 2f,
                attackSeconds = 0.001f + rnd.nextFloat() * 0.002f,
                decaySeconds = 0.02f + rnd.nextFloat() * 0.04f,
                amplitude = 0.3f + rnd.nextFloat() * 0.7f,
                panning = rnd.nextFloat() * 1.8f - 0.9f,
            )
        }
        drops.next(rnd)
        dropL = drops.outL * DROP_GAIN
        dropR = drops.outR * DROP_GAIN
    }

    private companion object {
        const val BED_GAIN = 1.0f
        const val DROP_GAIN = 0.45f
    }
}
