package at.privadex.grundton.model

import androidx.annotation.StringRes
import at.privadex.grundton.R

/** One ambience type, with its display label. */
enum class Ambience(@StringRes val labelRes: Int) {
    /**
     * NONE and OCEAN have no Layer entries, so nothing to mix for them.
     */
    NONE(R.string.none),
    RAIN(R.string.ambience_rain),
    OCEAN(R.string.ambience_ocean),
    FOREST(R.string.ambience_forest),
    STORM(R.string.ambience_storm),
}
