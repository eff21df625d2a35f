/*
 * Renders one chip per TIMER_CHOICES value, labelled off for 0 and as minutes otherwise, and
 * selected when it equals the observed timer; a tap sets SoundState.timerMinutes.
 */
package at.privadex.grundton.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import at.privadex.grundton.R
import at.privadex.grundton.model.SoundState

internal fun TimerMinutesChipsLambda(
    off: String,
    minutesState: State<Int>,
): @Composable () -> Unit = {
    TIMER_CHOICES.forEach { minutes ->
        Chip(
            if (minutes == 0) off else stringResource(R.string.minutes_value, minutes),
            minutesState.value == minutes
        ) { SoundState.timerMinutes.value = minutes }
    }
}
