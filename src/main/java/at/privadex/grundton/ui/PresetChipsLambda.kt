/*
 * Renders each saved preset as a chip and then a trailing save chip, working only through the
 * passed states. A preset chip is selected when its settings equal the live preset; a tap applies
 * it through Presets.apply, and a long press puts it in deletingState. The save chip fills
 * draftNameState and then sets namingState to true.
 */
package at.privadex.grundton.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import at.privadex.grundton.R
import at.privadex.grundton.model.Preset
import at.privadex.grundton.model.Presets

internal fun PresetChipsLambda(
    presetsState: State<List<Preset>>,
    liveState: State<Preset>,
    deletingState: MutableState<Preset?>,
    draftNameState: MutableState<String>,
    namingState: MutableState<Boolean>,
): @Composable () -> Unit = {
    presetsState.value.forEach { preset ->
        Chip(
            preset.name,
            selected = preset.sameSettings(liveState.value),
            onLongClick = { deletingState.value = preset })
        { Presets.apply(preset) }
    }
    // save current as new
    Chip(stringResource(R.string.save_preset), false) {
        // pre-fill name when current matches a saved preset
        draftNameState.value =
            presetsState.value.firstOrNull { it.sameSettings(liveState.value) }?.name.orEmpty()
        // The draft is set before namingState flips, so any reader of namingState sees the
        // prefilled name; with no match the draft is empty, and with several matches the first
        // wins.
        namingState.value = true
    }
}
