/*
 * Renders one chip per Carrier entry, labelled with its label and selected when it matches the
 * observed state; tapping stores that option in SoundState.isochronicCarrier.
 */
package at.privadex.grundton.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import at.privadex.grundton.model.Carrier
import at.privadex.grundton.model.SoundState

internal fun IsochronicCarrierChipsLambda(carrierState: State<Carrier>): @Composable () -> Unit = {
    Carrier.entries.forEach { option ->
        Chip(option.label, carrierState.value == option) {
            SoundState.isochronicCarrier.value = option
        }
    }
}
