package at.privadex.grundton.model

import kotlin.math.ln
import kotlin.math.pow

/**
 * Perceptual loudness curves mapping a user fader level `0..1` to a gain as `level^k · max`,
 * with `k` chosen so that half the fader gives the reference gain.
 */
object Levels {
    // Each *_REF is the gain reached at half fader; each *_MAX the gain at full fader.
    private const val TONE_MAX = 1f
    private const val TONE_REF = 0.30f

    private const val HEART_MAX = 1.6f
    private const val HEART_REF = 0.80f

    private const val AMBIENCE_MAX = 1.4f
    private const val AMBIENCE_REF = 0.70f

    private const val ISO_MAX = 1f
    private const val ISO_REF = 0.42f

    /**
     * Solves (1/2)^k · max = ref, so k = log2(max / ref); ref must stay below max for k to be
     * positive. Tone gives k ≈ 1.74, isochronic ≈ 1.25, heartbeat and ambience exactly 1.
     */
    private fun exponent(max: Float, refAtHalf: Float): Float =
        ln((max / refAtHalf).toDouble()).toFloat() / ln(2.0).toFloat()

    /**
     * Levels above 1 clamp to max gain; 0 or below gives silence.
     */
    private fun curve(x: Float, max: Float, exp: Float): Float =
        if (x <= 0f) 0f else x.coerceAtMost(1f).toDouble().pow(exp.toDouble()).toFloat() * max

    /**
     * Gains above max map to level 1; 0 or below gives 0.
     */
    private fun inverse(gain: Float, max: Float, exp: Float): Float =
        if (gain <= 0f) 0f else (gain / max).toDouble().pow((1f / exp).toDouble()).toFloat().coerceIn(0f, 1f)

    private val toneExp = exponent(TONE_MAX, TONE_REF)
    private val heartExp = exponent(HEART_MAX, HEART_REF)
    private val ambienceExp = exponent(AMBIENCE_MAX, AMBIENCE_REF)
    private val isoExp = exponent(ISO_MAX, ISO_REF)

    /** User tone level → tone gain. */
    fun tone(x: Float): Float = curve(x, TONE_MAX, toneExp)

    /** User heartbeat level → heartbeat gain. */
    fun heartbeat(x: Float): Float = curve(x, HEART_MAX, heartExp)

    /** User ambience level → bed gain. */
    fun ambience(x: Float): Float = curve(x, AMBIENCE_MAX, ambienceExp)

    /** User isochronic level → pulse gain. */
    fun isochronic(x: Float): Float = curve(x, ISO_MAX, isoExp)

    /** Inverse of [tone] — slider level for a gain. */
    fun inverseTone(gain: Float): Float = inverse(gain, TONE_MAX, toneExp)

    /** Inverse of [heartbeat] — slider level for a gain. */
    fun inverseHeartbeat(gain: Float): Float = inverse(gain, HEART_MAX, heartExp)

    /** Inverse of [ambience] — slider level for a gain. */
    fun inverseAmbience(gain: Float): Float = inverse(gain, AMBIENCE_MAX, ambienceExp)
}
