package at.privadex.grundton.model

import at.privadex.grundton.R
import kotlin.math.sqrt

/**
 * The tuning tone's timbre. A few have slow beating partials. Each partial carries a stereo
 * [Partial.pan] (-1..1) so pairs of detuned partials can be spread across the stereo field.
 */
enum class Timbre(@androidx.annotation.StringRes val labelRes: Int, val partials: List<Partial>) {
    // partials are (freq Hz, loudness, pan). Base = 108 Hz.
    PURE(R.string.timbre_pure, listOf(Partial(108.0, 1.0f))),            // single clean 108 sine
    /**
     * Entries are saved by name, so a renamed entry makes a saved choice fall back to WARM. 216 Hz
     * is the octave, 2 × 108.
     */
    OCTAVE(R.string.timbre_octave, listOf(Partial(108.0, 1.0f), Partial(216.0, 0.25f))),
    /**
     * 162 Hz is 1.5 × 108, a fifth above the base.
     */
    FIFTH(R.string.timbre_fifth, listOf(Partial(108.0, 1.0f), Partial(162.0, 0.22f))),
    /**
     * Partials at 2×, 3× and 4× the base, each quieter than the one before.
     */
    WARM(R.string.timbre_warm, listOf(Partial(108.0, 1.0f), Partial(216.0, 0.34f), Partial(324.0, 0.16f), Partial(432.0, 0.08f))),
    /**
     * 54 Hz is the sub-octave, half the base, kept below the fundamental's loudness.
     */
    DEEP(R.string.timbre_deep, listOf(Partial(54.0, 0.45f), Partial(108.0, 1.0f), Partial(216.0, 0.12f))),
    // Two slow-beating detuned partials, panned apart.
    DRIFT(R.string.timbre_drift, listOf(Partial(107.85, 0.7f, -0.75f), Partial(108.15, 0.7f, 0.75f), Partial(216.0, 0.14f))),
    // DRIFT with a 54 Hz sub-octave added.
    DEEP_DRIFT(R.string.timbre_deep_drift, listOf(Partial(54.0, 0.50f), Partial(107.85, 0.68f, -0.75f), Partial(108.15, 0.68f, 0.75f), Partial(216.0, 0.10f))),
    // Two detuned pairs around 108 and 216 Hz with slow beating, each pair panned apart.
    SLOW_DRIFT(R.string.timbre_slow_drift, listOf(Partial(107.94, 0.72f, -0.85f), Partial(108.06, 0.72f, 0.85f),
        Partial(215.88, 0.11f, -0.5f), Partial(216.12, 0.11f, 0.5f))),
    // Choir: a 3-voice chorus around 108 Hz, centred plus a detuned pair for width, with a soft
    // 324 Hz overtone.
    CHOIR(R.string.timbre_choir, listOf(Partial(107.8, 0.5f, -0.9f), Partial(108.0, 0.6f, 0.0f),
        Partial(108.2, 0.5f, 0.9f), Partial(324.0, 0.07f)));

    /** normalisation for the ±1 peak: the worst-case per-channel sum of the panned amplitudes. */
    val norm: Float = maxOf(
        partials.fold(0f) { acc, it -> acc + it.amp * sqrt(0.5f * (1f - it.pan.coerceIn(-1f, 1f))) },
        partials.fold(0f) { acc, it -> acc + it.amp * sqrt(0.5f * (1f + it.pan.coerceIn(-1f, 1f))) }
    ).coerceAtLeast(0.0001f)
}
