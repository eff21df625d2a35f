/*
 * Draws the app's single scrolling screen. At the top are the status line and the start and pause
 * buttons. Below them are sections for tone, heartbeat, ambience with per-layer levels, isochronic
 * pulse, output, sleep timer and presets. Nearly every control is bound directly to a
 * MutableStateFlow in SoundState or LayerMix: it collects the flow to display it and writes the
 * new value back on change, and the audio engine picks that up on its next block. The activity
 * enters through mainScreenContent, which wraps the screen in a restart group built by hand.
 * Whether a preset is being named or deleted, and the draft name, live in remembered local state.
 */
package at.privadex.grundton.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import at.privadex.grundton.R
import at.privadex.grundton.audio.PlaybackService
import at.privadex.grundton.model.Layer
import at.privadex.grundton.model.LayerMix
import at.privadex.grundton.model.Preset
import at.privadex.grundton.model.Presets
import at.privadex.grundton.model.SoundState
import at.privadex.grundton.widget.GrundtonWidget
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.roundToInt

/** Sleep timer lengths in minutes; 0 is no timer. */
val TIMER_CHOICES = listOf(0, 15, 30, 45, 60, 90)

/** Timer fade-out lengths in minutes; 0 is none. */
val FADE_CHOICES = listOf(0, 5, 10)

/** Isochronic ramp lengths in minutes; 0 is a steady rate. */
val RAMP_CHOICES = listOf(0, 10, 20, 30)

/**
 * The group key for mainScreenContent's restart group. It must stay the same between calls so
 * Compose matches the group on each recomposition.
 */
private const val SCREEN_KEY = 0x47524E44

/**
 * The main screen as a restartable group: composes the screen into [composer] and registers
 * [MainScreenContentLambda] as its restart scope, so Compose can call this again on a change.
 */
fun mainScreenContent(
    running: Boolean,
    paused: Boolean,
    remainingMs: Long,
    fading: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    limiterLevel: Int,
    composer: Composer?,
    @Suppress("UNUSED_PARAMETER") changed: Int,
) {
    // startRestartGroup returns the composer to compose into. It must be paired with
    // endRestartGroup below, or the group is left open.
    val c = composer!!.startRestartGroup(SCREEN_KEY)
    val screen: @Composable () -> Unit = {
        MainScreen(running, paused, remainingMs, fading, onStart, onStop, limiterLevel)
    }
    // Calls the composable lambda directly, handing it the composer it needs and 0 as its changed
    // flags.
    @Suppress("UNCHECKED_CAST")
    (screen as (Composer, Int) -> Unit)(c, 0)
    // endRestartGroup returns null when nothing inside read any state. Otherwise the scope is
    // given an object holding the same arguments, for Compose to call when that state changes.
    c.endRestartGroup()?.updateScope(
        MainScreenContentLambda(running, paused, remainingMs, fading, onStart, onStop, limiterLevel)
    )
}

/** A pill: filled in teal when [selected], outlined when not; takes a long click when given one. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Chip(label: String, selected: Boolean, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // 50 here is a percentage of the shorter side, which gives fully round ends.
    val shape = RoundedCornerShape(50)
    // clip comes before combinedClickable, so the touch feedback stays inside the pill shape.
    Box(
        Modifier
            .clip(shape)
            .then(if (selected) Modifier.background(Teal, shape) else Modifier.border(1.dp, TextMuted, shape))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge, color = TextPrimary)
    }
}

@Composable
private fun MainScreen(
    running: Boolean,
    paused: Boolean,
    remainingMs: Long,
    fading: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    limiterLevel: Int,
) {
    val context = LocalContext.current
    val keepOn by SoundState.keepScreenOn.collectAsState()
    // The screen stays on only while playing, not paused, with the setting on. When any of these
    // turns false, the block leaves composition and the effect's disposable runs.
    if (keepOn && running && !paused) {
        val view = LocalView.current
        // Keyed on the view, so the effect restarts if the hosting view changes.
        DisposableEffect(view) {
            view.keepScreenOn = true
            KeepScreenOnDisposable(view)
        }
    }
    // Fetched once here and passed as a parameter into the ramp and timer chip rows.
    val off = stringResource(R.string.off)
    Column(
        Modifier
            .fillMaxSize()
            .background(NightBg)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.displayLarge, color = TealBright)
        Text(stringResource(R.string.tagline), style = MaterialTheme.typography.bodyMedium, color = TextMuted)
        // The time left shows only while running with a timer, since remainingMs is -1 without
        // one. Parts join with a middle dot, and the line is dropped when every part is null.
        val status = listOfNotNull(
            if (running && remainingMs >= 0) GrundtonWidget.clock(remainingMs) else null,
            if (fading) stringResource(R.string.fading_out) else null,
            if (paused) stringResource(R.string.paused) else null,
        ).joinToString(" · ")
        if (status.isNotEmpty()) Text(status, style = MaterialTheme.typography.displaySmall, color = Gold)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A single button: it calls onStop while running and onStart otherwise.
            Button(onClick = if (running) onStop else onStart) {
                Text(stringResource(if (running) R.string.stop else R.string.start))
            }
            if (running) {
                // Pause and resume go to the service as intents. The paused flag shown here comes
                // back through SoundState.
                OutlinedButton(onClick = {
                    if (paused) PlaybackService.resume(context) else PlaybackService.pause(context)
                }) {
                    Text(stringResource(if (paused) R.string.resume else R.string.pause), color = TextPrimary)
                }
            }
        }

        Section(R.string.section_tone) {
            SwitchRow(R.string.tone_on, SoundState.toneEnabled)
            Caption(stringResource(R.string.timbre))
            // Passed on as State rather than as its value, so the read happens inside the chips.
            val timbre = SoundState.timbre.collectAsState()
            ChipRow { ToneSectionChips(timbre) }
            LevelSlider(stringResource(R.string.volume), SoundState.humLevel)
        }

        Section(R.string.section_heartbeat) {
            SwitchRow(R.string.heartbeat_on, SoundState.heartbeatEnabled)
            val bpm by SoundState.heartbeatBpm.collectAsState()
            LabeledSlider(
                stringResource(R.string.bpm_value, bpm), bpm.toFloat(),
                SoundState.MIN_BPM.toFloat()..SoundState.MAX_BPM.toFloat(),
            ) { SoundState.heartbeatBpm.value = it.roundToInt() }
            LevelSlider(stringResource(R.string.volume), SoundState.heartbeatLevel)
        }

        Section(R.string.section_ambience) {
            val ambience = SoundState.ambience.collectAsState()
            ChipRow(AmbienceChipsLambda(ambience))
            LevelSlider(stringResource(R.string.volume), SoundState.ambienceLevel)
            // The layer sliders follow the selected scene. A scene with no layers of its own shows
            // neither the caption nor any sliders.
            val layers = Layer.entries.filter { it.ambience == ambience.value }
            if (layers.isNotEmpty()) {
                Caption(stringResource(R.string.layers))
                layers.forEach { layer ->
                    key(layer) { LevelSlider(stringResource(layer.labelRes), LayerMix.flow(layer)) }
                }
            }
        }

        Section(R.string.section_isochronic) {
            SwitchRow(R.string.isochronic_on, SoundState.isochronicEnabled)
            RateSlider(R.string.rate, SoundState.isochronicRate)
            Caption(stringResource(R.string.carrier))
            ChipRow(IsochronicCarrierChipsLambda(SoundState.isochronicCarrier.collectAsState()))
            LevelSlider(stringResource(R.string.pulse), SoundState.isochronicLevel)
            Caption(stringResource(R.string.pulse_ramp))
            val ramp = SoundState.isochronicRampMinutes.collectAsState()
            ChipRow(IsochronicRampChipsLambda(off, ramp))
            // The target only matters with a ramp, since Engine holds the start rate when the ramp
            // is 0.
            if (ramp.value > 0) RateSlider(R.string.pulse_target, SoundState.isochronicEndRate)
        }

        Section(R.string.section_output) {
            LevelSlider(stringResource(R.string.master_volume), SoundState.masterLevel)
            // The colour follows the limiter level Engine publishes: 1 means easing, 2 means
            // holding hard, and anything else is shown muted.
            Text(
                stringResource(R.string.limiting),
                style = MaterialTheme.typography.labelMedium,
                color = when (limiterLevel) {
                    1 -> LimitEasing
                    2 -> LimitHard
                    else -> Hairline
                },
            )
        }

        Section(R.string.section_timer) {
            ChipRow(TimerMinutesChipsLambda(off, SoundState.timerMinutes.collectAsState()))
            Caption(stringResource(R.string.fade_out))
            ChipRow(TimerFadeChipsLambda(off, SoundState.fadeMinutes.collectAsState()))
            SwitchRow(R.string.keep_screen_on, SoundState.keepScreenOn)
        }

        Section(R.string.section_presets) {
            val presets = Presets.list.collectAsState()
            // The initial value is a capture under an empty name, made once through remember, so
            // the chips have a current setting before the flow emits.
            val live = Presets.current.collectAsState(remember { Presets.capture("") })
            // The preset waiting for confirmation; null means no delete dialog is shown.
            val deleting = remember { mutableStateOf<Preset?>(null) }
            val draftName = remember { mutableStateOf("") }
            // True while the save dialog is open. draftName keeps what was typed across
            // recompositions.
            val naming = remember { mutableStateOf(false) }
            ChipRow(PresetChipsLambda(presets, live, deleting, draftName, naming))
            if (naming.value) {
                // Cancel only closes the dialog. Confirm saves under the typed name, then closes
                // it.
                ConfirmDialog(R.string.save_preset, R.string.save, { naming.value = false }, {
                    Presets.save(context, draftName.value)
                }) {
                    OutlinedTextField(
                        draftName.value, { draftName.value = it },
                        label = { Text(stringResource(R.string.preset_name)) }, singleLine = true,
                    )
                }
            }
            // The dialog shows as long as a preset is marked, and either button clears the mark.
            deleting.value?.let { preset ->
                ConfirmDialog(R.string.delete_preset, R.string.delete, { deleting.value = null }, {
                    Presets.remove(context, preset.name)
                }) { Text(preset.name) }
            }
        }
    }
}

/** A dialog with [confirm] and cancel; both close it, [confirm] after [onConfirm]. */
@Composable
private fun ConfirmDialog(
    title: Int,
    confirm: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    text: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = text,
        confirmButton = {
            TextButton({
                // The action runs first, then the dialog closes through the same callback that
                // cancel uses.
                onConfirm()
                onDismiss()
            }) { Text(stringResource(confirm)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun Section(title: Int, content: @Composable ColumnScope.() -> Unit) {
    // Each section is a rounded card with its title in gold above its content, spaced 8 dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .background(NightSurface, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium, color = Gold)
        content()
    }
}

@Composable
private fun Caption(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = TextMuted)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    // Chips wrap onto further lines when they do not fit the width.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
private fun SwitchRow(label: Int, flow: MutableStateFlow<Boolean>) {
    val on by flow.collectAsState()
    // The whole row is toggleable with the Switch role, and the Switch has no handler of its own.
    // A tap anywhere flips it once, and accessibility reads the row as one switch.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(on, role = Role.Switch) { flow.value = it },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = TextPrimary)
        Switch(on, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = Teal))
    }
}

@Composable
private fun LevelSlider(label: String, flow: MutableStateFlow<Float>) {
    val value by flow.collectAsState()
    // Levels run from 0 to 1, and the flow is written on every drag step, so the sound follows the
    // drag live.
    LabeledSlider(label, value, 0f..1f) { flow.value = it }
}

@Composable
private fun RateSlider(label: Int, flow: MutableStateFlow<Float>) {
    val hz by flow.collectAsState()
    // The caption shows the live rate after the label, and the range comes from SoundState's pulse
    // limits.
    LabeledSlider(
        stringResource(label) + " · " + stringResource(R.string.hz_value, hz), hz,
        SoundState.MIN_PULSE_HZ..SoundState.MAX_PULSE_HZ,
    ) { flow.value = it }
}

@Composable
private fun LabeledSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    Caption(label)
    // The slider reports each change through onChange and shows whatever value it is given back,
    // so the flow is the only holder of the value.
    Slider(
        value, onChange, valueRange = range,
        colors = SliderDefaults.colors(thumbColor = TealBright, activeTrackColor = Teal, inactiveTrackColor = Hairline),
    )
}
