package at.privadex.grundton.audio

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** One-pole lowpass smoothing coefficient for a corner frequency. */
internal fun onePole(cornerHz: Float, sampleRate: Int): Float =
    (1.0 - exp(-2.0 * PI * cornerHz / sampleRate)).toFloat()

/**
 * State-variable filter tuning (Chamberlin, cutoff clamped below the
 * stability edge): f = 2·sin(π·fc/fs).
 */
internal fun svfF(cornerHz: Float, sampleRate: Int): Float =
    (2.0 * sin(PI * minOf(cornerHz.toDouble(), sampleRate * 0.24) / sampleRate)).toFloat()
