package at.privadex.grundton.audio

/**
 * A gated sine at the carrier frequency: a 50 % duty pulse at the
 * isochronic rate, each on-phase faded in and out through a smoothstep
 * ramp of up to 15 ms (at most 45 % of the on-time), which softens the
 * gate edges.
 */
internal class IsoGen(private val sampleRate: Int) {
    var out = 0f
        private set

    private var carrierPhase = 0.0
    private var pulsePhase = 0.0

    fun next(carrierHz: Double, rateHz: Float) {
        val rate = rateHz.coerceIn(0.05f, 16f)
        val period = 1.0 / rate
        val onTime = DUTY * period
        // At 10 Hz the on-time is 0.05 s and the ramp 0.015 s; at 16 Hz the 45 % cap gives 0.014
        // s, so the two ramps never overlap.
        val ramp = minOf(RAMP_SECONDS, 0.45 * onTime)
        // Seconds into the current pulse, taken before the phase advances.
        val t = pulsePhase * period

        val env = when {
            t < ramp -> smooth((t / ramp).toFloat())
            t < onTime - ramp -> 1f
            t < onTime -> smooth(((onTime - t) / ramp).toFloat())
            else -> 0f
        }

        carrierPhase += carrierHz / sampleRate
        if (carrierPhase >= 1.0) carrierPhase -= 1.0
        pulsePhase += rate / sampleRate
        if (pulsePhase >= 1.0) pulsePhase -= 1.0

        out = SineTable.at(carrierPhase) * env
    }

    /**
     * Smoothstep: 0 maps to 0 and 1 to 1, with zero slope at both ends.
     */
    private fun smooth(x: Float): Float = x * x * (3f - 2f * x)

    private companion object {
        const val DUTY = 0.5
        const val RAMP_SECONDS = 0.015
    }
}
