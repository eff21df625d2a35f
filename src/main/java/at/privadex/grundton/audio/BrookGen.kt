package at.privadex.grundton.audio

import kotlin.random.Random

/**
 * A running brook: white noise through a band-pass whose centre babbles (a random target every
 * few tens of milliseconds, smoothed) over a slow [Swell], plus small resonant gurgles from a
 * [BurstPool]. Each ear has its own noise and babble.
 */
internal class BrookGen(private val sampleRate: Int) {
    var outL = 0f; private set
    var outR = 0f; private set

    private val rnd = Random(0xB00C)
    private val bandL = Svf()
    private val bandR = Svf()
    private val swell = Swell(sampleRate, 7.7, 11.9, 16.1)
    private val babbleA = onePole(12f, sampleRate)
    private var targetL = 0.5f
    private var targetR = 0.5f
    private var babbleL = 0.5f
    private var babbleR = 0.5f
    private var hold = 0
    private val gurgles = BurstPool(sampleRate, voices = 6)
    /** Per-sample chance of a gurgle, averaging 6 a second. */
    private val spawnProbability = 6f / sampleRate

    fun next() {
        if (--hold <= 0) {
            targetL = rnd.nextFloat()
            targetR = rnd.nextFloat()
            hold = ((0.03f + rnd.nextFloat() * 0.06f) * sampleRate).toInt()
        }
        babbleL += (targetL - babbleL) * babbleA
        babbleR += (targetR - babbleR) * babbleA
        val s = swell.value()
        swell.advance()

        // The centre wanders between about 500 Hz and 1900 Hz.
        bandL.step(rnd.nextFloat() * 2f - 1f, svfF(500f + 900f * s + 500f * babbleL, sampleRate), 0.7f)
        bandR.step(rnd.nextFloat() * 2f - 1f, svfF(500f + 900f * s + 500f * babbleR, sampleRate), 0.7f)

        if (rnd.nextFloat() < spawnProbability) {
            gurgles.spawn(
                centerHz = 350f + rnd.nextFloat() * 900f,
                q = 8f + rnd.nextFloat() * 6f,
                attackSeconds = 0.004f,
                decaySeconds = 0.03f + rnd.nextFloat() * 0.05f,
                amplitude = 0.6f + rnd.nextFloat() * 0.6f,
                panning = rnd.nextFloat() * 1.6f - 0.8f,
            )
        }
        gurgles.next(rnd)

        val level = 0.6f + 0.4f * (babbleL + babbleR) * 0.5f
        outL = (bandL.band * level + gurgles.outL) * BROOK_GAIN
        outR = (bandR.band * level + gurgles.outR) * BROOK_GAIN
    }

    private companion object {
        const val BROOK_GAIN = 0.35f
    }
}
