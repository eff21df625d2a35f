package at.privadex.grundton.audio

import kotlin.random.Random

/**
 * The forest. Three layers, each kept as a stereo pair so the scene can
 * mix them per ear.
 *
 *  - leaves: a low pink-noise wind bed plus rustling gusts — an upper band
 *    swept and weighted by a slow swell envelope — plus a sparse surf of
 *    foreground foliage bursts.
 *  - birds: the output of [BirdGen].
 *  - brook: the output of [BrookGen].
 */
internal class ForestGen(private val sampleRate: Int) {
    var leavesL = 0f; private set
    var leavesR = 0f; private set
    var birdsL = 0f; private set
    var birdsR = 0f; private set
    var brookL = 0f; private set
    var brookR = 0f; private set

    /**
     * A fixed seed makes the noise sequence repeat identically on every run.
     */
    private val rnd = Random(0x25)
    private val pinkL = Pink()
    private val pinkR = Pink()
    private var lowL = 0f
    private var lowR = 0f
    private val bursts = BurstPool(sampleRate, voices = 6)
    private val gust = Swell(sampleRate, 5.1, 8.3, 12.7, 0.42f, 0.34f, 0.24f)
    private val birds = BirdGen(sampleRate)
    private val brook = BrookGen(sampleRate)
    private val lowA = onePole(300f, sampleRate)
    private val leafL = Svf()
    private val leafR = Svf()
    /**
     * Per-sample chance of a burst, averaging one every 3.5 s; at 48000 Hz it is 1/168000.
     */
    private val spawnProbability = 1f / (sampleRate * 3.5f)

    fun next() {
        val gL = gust.value()
        // The right ear reads the swell at offset 0.13, so a gust reaches the two ears at
        // different moments.
        val gR = gust.value(0.13)
        // Advanced only after both reads, so both ears sample the same step.
        gust.advance()
        // The 0.25 floor keeps the rustle audible between gusts; g = 0 gives 0.25.
        val envL = 0.25f + 0.75f * gL * gL
        val envR = 0.25f + 0.75f * gR * gR

        // Wind bed: a low pink band, decorrelated per ear.
        val wL = pinkL.next(rnd.nextFloat() * 2f - 1f)
        val wR = pinkR.next(rnd.nextFloat() * 2f - 1f)
        lowL += (wL - lowL) * lowA
        lowR += (wR - lowR) * lowA

        // Rustling: a swept band on the noise, gated by the gust envelope,
        // layered over the wind bed so a gust is the sum of "more wind"
        // and "leaves scattering".
        leafL.step(wL, svfF(1800f + 3800f * gL, sampleRate), 1.4f)
        // The sweep runs from 1800 Hz at g = 0 up to 5600 Hz at g = 1.
        leafR.step(wR, svfF(1800f + 3800f * gR, sampleRate), 1.4f)

        if (rnd.nextFloat() < spawnProbability) {
            bursts.spawn(
                centerHz = 1400f + rnd.nextFloat() * 2400f,
                q = 0.9f,
                attackSeconds = 0.07f + rnd.nextFloat() * 0.06f,
                decaySeconds = 0.18f + rnd.nextFloat() * 0.20f,
                amplitude = 0.35f + rnd.nextFloat() * 0.50f,
                panning = rnd.nextFloat() * 1.7f - 0.85f,
            )
        }
        // Runs every sample, spawn or not, so active bursts keep decaying and retire.
        bursts.next(rnd)

        leavesL = ((leafL.low - lowL) * 3.2f * envL + lowL * 0.22f + bursts.outL) * LEAF_GAIN
        leavesR = ((leafR.low - lowR) * 3.2f * envR + lowR * 0.22f + bursts.outR) * LEAF_GAIN

        birds.next()
        birdsL = birds.outL
        birdsR = birds.outR

        brook.next()
        brookL = brook.outL
        brookR = brook.outR
    }

    private companion object {
        /** Output gain of the leaves layer. */
        const val LEAF_GAIN = 0.475f
    }
}
