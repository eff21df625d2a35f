package at.privadex.grundton

import at.privadex.grundton.model.Preset
import at.privadex.grundton.model.Presets
import at.privadex.grundton.model.SoundState
import org.json.JSONObject

/** Puts the process-wide state back to a fresh start (fromJson's fallbacks are the defaults). */
fun resetState() {
    Presets.apply(Preset.fromJson(JSONObject()))
    Presets.list.value = emptyList()
    SoundState.masterLevel.value = 0.7f
    SoundState.keepScreenOn.value = true
    SoundState.isRunning.value = false
    SoundState.isPaused.value = false
    SoundState.isFading.value = false
    SoundState.remainingMs.value = -1
    SoundState.limiterLevel.value = 0
    SoundState::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(SoundState, false)
}
