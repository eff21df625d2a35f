/*
 * Builds a composable that renders one chip per Ambience entry, marks the one equal to the
 * observed state as selected, and writes the tapped option to SoundState.ambience.
 */
package at.privadex.grundton.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import at.privadex.grundton.model.Ambience
import at.privadex.grundton.model.SoundState

internal fun AmbienceChipsLambda(ambienceState: State<Ambience>): @Composable () -> Unit = {
    Ambience.entries.forEach { option ->
        Chip(
            stringResource(option.labelRes),
            ambienceState.value == option
        ) { SoundState.ambience.value = option }
    }
}
