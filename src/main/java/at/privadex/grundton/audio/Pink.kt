/*
 * Turns white noise into pink noise one sample at a time by summing parallel one-pole filters with
 * different decays, whose state persists between calls, so each independent stream needs its own
 * instance.
 */
package at.privadex.grundton.audio

/** Pink noise out of white through a bank of one-pole filters. */
internal class Pink {
    private var b0 = 0f; private var b1 = 0f; private var b2 = 0f; private var b3 = 0f
    private var b4 = 0f; private var b5 = 0f; private var b6 = 0f

    fun next(white: Float): Float {
        b0 = 0.99886f * b0 + white * 0.0555179f
        b1 = 0.99332f * b1 + white * 0.0750759f
        b2 = 0.96900f * b2 + white * 0.1538520f
        b3 = 0.86650f * b3 + white * 0.3104856f
        b4 = 0.55000f * b4 + white * 0.5329522f
        b5 = -0.7616f * b5 - white * 0.0168980f
        val out = b0 + b1 + b2 + b3 + b4 + b5 + b6 + white * 0.5362f
        // b6 is updated after the sum, so each output includes the previous call's white sample as
        // a one-sample delayed term.
        b6 = white * 0.115926f
        return out * 0.11f
    }
}
