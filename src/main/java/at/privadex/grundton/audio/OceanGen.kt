package at.privadex.grundton.audio

import kotlin.random.Random

/**
 * The ocean. Pink noise low-passed twice (-12 dB/oct) through an aperture
 * that opens as the swell rises, so waves roar louder as they crest —
 * weighted by one swell read at a different offset for each ear.
 */
internal class OceanGen(private val sampleRate: Int) {
    var outL = 0f; private set
    var outR = 0f; private set

    private val rnd = Random(0x438)
    private val pinkL = Pink()
    private val pinkR = Pink()
    private val swell = Swell(sampleRate, 11.3, 7.9, 17.3, 0.50f, 0.30f, 0.20f)
    private var l1 = 0f
    private var l2 = 0f
    private var r1 = 0f
    private var r2 = 0f
    private val aMin = onePole(420f, sampleRate)
    private val aMax = onePole(3200f, sampleRate)

    fun next() {
        val sL = swell.value()
        // The right ear reads the swell at offset 0.11, so the two ears crest at different
        // moments.
        val sR = swell.value(0.11)
        swell.advance()

        // Cubic-ish rise: s = 1 gives 1, s = 0.5 gives 0.25 × 0.775 ≈ 0.19.
        val envL = sL * sL * (0.55f + 0.45f * sL)
        val envR = sR * sR * (0.55f + 0.45f * sR)

        // The corner opens from 420 Hz in the trough to 3200 Hz at the crest.
        val aL = aMin + (aMax - aMin) * envL
        val aR = aMin + (aMax - aMin) * envR

        l1 += (pinkL.next(rnd.nextFloat() * 2f - 1f) - l1) * aL
        // A second pole in series doubles the slope to -12 dB/oct.
        l2 += (l1 - l2) * aL
        // The 0.18 floor keeps the trough audible.
        outL = (l2 * (0.18f + 0.82f * envL)) * SURF_GAIN

        r1 += (pinkR.next(rnd.nextFloat() * 2f - 1f) - r1) * aR
        r2 += (r1 - r2) * aR
        outR = (r2 * (0.18f + 0.82f * envR)) * SURF_GAIN
    }

    private companion object {
        /** Output gain of the surf. */
        const val SURF_GAIN = 1.45f
    }
}
