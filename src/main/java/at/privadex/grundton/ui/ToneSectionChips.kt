/*
 * Shows one chip per Timbre entry, in enum order, marks the entry equal to the observed timbre,
 * and writes a tapped entry straight into SoundState.timbre.
 */
package at.privadex.grundton.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import at.privadex.grundton.model.SoundState
import at.privadex.grundton.model.Timbre

/** Chip row for the timbre selection. */
@Composable
internal fun ToneSectionChips(timbre: State<Timbre>) {
    Timbre.entries.forEach { option ->
        val label = stringResource(option.labelRes)
        val selected = timbre.value == option
        Chip(label = label, selected = selected, onClick = { SoundState.timbre.value = option })
    }
}
