/*
 * Lists three tone frequencies, each with a label and a gain trim that shrinks as pitch rises.
 */
package at.privadex.grundton.model

/** The available tone frequencies. */
enum class Carrier(val label: String, val hz: Double, val trim: Float) {
    LOW("108 Hz", 108.0, 1.0f),
    MID("216 Hz", 216.0, 0.45f),
    HIGH("432 Hz", 432.0, 0.22f),
}
