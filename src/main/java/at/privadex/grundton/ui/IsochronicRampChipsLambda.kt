/*
 * Renders a chip for each RAMP_CHOICES value, selected when it equals the observed ramp minutes;
 * tapping stores that value in SoundState.isochronicRampMinutes.
 */
package at.privadex.grundton.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import at.privadex.grundton.R
import at.privadex.grundton.model.SoundState

/**
 * A choice of 0 shows the caller-supplied off label instead of a formatted minute count.
 */
internal fun IsochronicRampChipsLambda(off: String,
    rampMinutesState: State<Int>,
): @Composable () -> Unit = {
    RAMP_CHOICES.forEach { choice ->
        Chip(
            if (choice == 0) off else stringResource(R.string.minutes_value, choice),
            rampMinutesState.value == choice
        ) { SoundState.isochronicRampMinutes.value = choice }
    }
}
