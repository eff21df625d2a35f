package at.privadex.grundton.model

/**
 * One frequency partial: its [freq], its [amp] and its stereo [pan].
 */
data class Partial(val freq: Double, val amp: Float, val pan: Float = 0f)
