package at.privadex.grundton.audio

/**
 * Three slow phasors of unrelated lengths blended into one `[0,1]` "weather" envelope that
 * swells and recedes over tens of seconds.
 */
internal class Swell(
    sampleRate: Int,
    seconds1: Double,
    seconds2: Double,
    seconds3: Double,
    private val w1: Float = 0.45f,
    private val w2: Float = 0.33f,
    private val w3: Float = 0.22f,
) {
    /**
     * Staggered start phases keep the three phasors from peaking together at first. With weights
     * summing to 1, as the defaults do, value stays within 0..1.
     */
    private var pA = 0.0
    private var pB = 0.31
    private var pC = 0.67
    /**
     * Each increment completes one cycle in its seconds; 6.3 s at 48 kHz is 302400 samples.
     */
    private val inA = 1.0 / (sampleRate * seconds1)
    private val inB = 1.0 / (sampleRate * seconds2)
    private val inC = 1.0 / (sampleRate * seconds3)

    /** Steps all three phasors by one sample, wrapping each at 1. */
    fun advance() {
        // Subtracting keeps the fractional phase, provided an increment stays below 1.
        pA += inA; if (pA >= 1.0) pA -= 1.0
        pB += inB; if (pB >= 1.0) pB -= 1.0
        pC += inC; if (pC >= 1.0) pC -= 1.0
    }

    /** Blended `[0..1]` envelope at the current phase; [offset] lets a caller read a second,
     *  de-phased point so it moves differently from a primary use of the same swell. */
    fun value(offset: Double = 0.0): Float =
        w1 * (0.5f + 0.5f * SineTable.at(pA + offset)) +
            w2 * (0.5f + 0.5f * SineTable.at(pB + 0.7 * offset)) +
            w3 * (0.5f + 0.5f * SineTable.at(pC + 1.3 * offset))
}
