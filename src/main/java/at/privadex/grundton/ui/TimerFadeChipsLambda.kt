/*
 * Renders a chip for every FADE_CHOICES value, showing 0 as the off label and other values as a
 * formatted minute count; a tap writes that value to SoundState.fadeMinutes.
 */
package at.privadex.grundton.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import at.privadex.grundton.R
import at.privadex.grundton.model.SoundState

internal fun TimerFadeChipsLambda(
    off: String,
    fadeState: State<Int>,
): @Composable () -> Unit = {
    FADE_CHOICES.forEach { minutes ->
        Chip(
            if (minutes == 0) off else stringResource(R.string.minutes_value, minutes),
            fadeState.value == minutes
        ) { SoundState.fadeMinutes.value = minutes }
    }
}
