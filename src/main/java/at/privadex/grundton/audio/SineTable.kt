package at.privadex.grundton.audio

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/** sin(2π·phase) from a lookup table with linear interpolation; phase is in cycles. */
internal object SineTable {
    private const val SIZE = 4096
    private val table = FloatArray(SIZE + 1) { sin(2.0 * PI * it / SIZE).toFloat() }

    /** Any phase works: only its fractional part counts, so 1.25 reads as 0.25. */
    fun at(phase: Double): Float {
        val x = (phase - floor(phase)) * SIZE
        val i = x.toInt().coerceAtMost(SIZE - 1)
        val a = table[i]
        return a + (table[i + 1] - a) * (x - i).toFloat()
    }
}
