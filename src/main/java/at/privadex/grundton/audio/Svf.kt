package at.privadex.grundton.audio

/** Chamberlin state-variable filter with low-pass and band-pass outputs. */
internal class Svf {
    var low = 0f
        private set
    var band = 0f
        private set

    fun reset() {
        low = 0f
        band = 0f
    }

    /**
     * low uses band from the previous step; lower q means less damping and more resonance.
     */
    fun step(x: Float, f: Float, q: Float) {
        low += f * band
        val high = x - low - q * band
        band += f * high
    }
}
