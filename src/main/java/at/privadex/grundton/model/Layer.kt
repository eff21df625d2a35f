package at.privadex.grundton.model

import androidx.annotation.StringRes
import at.privadex.grundton.R

/** A mixable layer of a scene, with its display label and the [Ambience] it belongs to. */
enum class Layer(
    @StringRes val labelRes: Int,
    val ambience: Ambience,
) {
    /** Rain: the steady hiss of the rainfall itself. */
    RAIN_HISS(R.string.layer_hiss, Ambience.RAIN),

    /** Rain: distinct drops landing on a surface. */
    RAIN_DROPS(R.string.layer_drops, Ambience.RAIN),

    /** Forest: leaves rustling in the wind. */
    FOREST_LEAVES(R.string.layer_leaves, Ambience.FOREST),

    /** Forest: intermittent birdsong. */
    FOREST_BIRDS(R.string.layer_birds, Ambience.FOREST),

    /** Forest: a gentle running brook. */
    FOREST_BROOK(R.string.layer_brook, Ambience.FOREST),

    /** Storm: the wind — a low drone that gusts. */
    STORM_WIND(R.string.layer_wind, Ambience.STORM),

    /** Storm: rain driving hard — a dense bed with drops. */
    STORM_RAIN(R.string.layer_rain, Ambience.STORM),

    /** Storm: thunder, only now and then. */
    STORM_THUNDER(R.string.layer_thunder, Ambience.STORM),
}
