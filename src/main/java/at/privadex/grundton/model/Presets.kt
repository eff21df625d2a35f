/*
 * Keeps the list of named mixer snapshots in memory as a state flow and saves it to
 * SharedPreferences as one JSON array string. capture reads every SoundState value plus the
 * LayerMix snapshot into a Preset, and apply writes a Preset back, clamping the rate fields;
 * current captures again whenever any of those flows changes. save and remove each rewrite the
 * whole stored array from the in-memory list, so load should run first or stored presets will be
 * replaced by whatever the list holds.
 */
package at.privadex.grundton.model

import android.content.Context
import at.privadex.grundton.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import org.json.JSONArray

/**
 * Snapshots nombrados del mezclador, guardados en SharedPreferences como JSON.
 * Al llegar al máximo se descarta el más antiguo.
 */
object Presets {
    private const val PREFS = "grundton_prefs"
    private const val KEY = "presets"
    /**
     * Cap on the list size; save drops the first entry once the list holds this many.
     */
    const val MAX_PRESETS = 12

    /**
     * Entries stay in insertion order, so index 0 is the oldest and is the one evicted when full.
     */
    val list = MutableStateFlow<List<Preset>>(emptyList())

    /** Combina todo un estado audible en un solo flujo reactivo. */
    val current: Flow<Preset> = run {
        val flows = buildList<Flow<Any>> {
            add(SoundState.toneEnabled); add(SoundState.timbre); add(SoundState.humLevel)
            add(SoundState.heartbeatEnabled); add(SoundState.heartbeatBpm); add(SoundState.heartbeatLevel)
            add(SoundState.ambience); add(SoundState.ambienceLevel)
            add(SoundState.isochronicEnabled); add(SoundState.isochronicRate)
            add(SoundState.isochronicCarrier); add(SoundState.isochronicLevel)
            add(SoundState.isochronicRampMinutes); add(SoundState.isochronicEndRate)
            add(SoundState.timerMinutes); add(SoundState.fadeMinutes)
            // One flow per Layer entry, so a new Layer joins the combine without changing this
            // code.
            Layer.entries.forEach { add(LayerMix.flow(it)) }
        }.toTypedArray()
        // The emitted values are ignored and capture reads each `.value` again, with an empty
        // name; combine emits only after every flow has produced a value.
        combine(*flows) { capture("") }
    }

    fun capture(name: String) = Preset(
        name = name,
        toneEnabled = SoundState.toneEnabled.value,
        timbre = SoundState.timbre.value,
        humLevel = SoundState.humLevel.value,
        heartbeatEnabled = SoundState.heartbeatEnabled.value,
        heartbeatBpm = SoundState.heartbeatBpm.value,
        heartbeatLevel = SoundState.heartbeatLevel.value,
        ambience = SoundState.ambience.value,
        ambienceLevel = SoundState.ambienceLevel.value,
        isochronicEnabled = SoundState.isochronicEnabled.value,
        isochronicRate = SoundState.isochronicRate.value,
        isochronicCarrier = SoundState.isochronicCarrier.value,
        isochronicLevel = SoundState.isochronicLevel.value,
        isochronicRampMinutes = SoundState.isochronicRampMinutes.value,
        isochronicEndRate = SoundState.isochronicEndRate.value,
        timerMinutes = SoundState.timerMinutes.value,
        fadeMinutes = SoundState.fadeMinutes.value,
        layers = LayerMix.snapshot(),
    )

    fun apply(preset: Preset) {
        SoundState.toneEnabled.value = preset.toneEnabled
        SoundState.timbre.value = preset.timbre
        SoundState.humLevel.value = preset.humLevel
        SoundState.heartbeatEnabled.value = preset.heartbeatEnabled
        // Bpm and both pulse rates are clamped so out-of-range numbers from stored JSON never
        // reach SoundState; the other fields are copied unchanged.
        SoundState.heartbeatBpm.value = preset.heartbeatBpm.coerceIn(SoundState.MIN_BPM, SoundState.MAX_BPM)
        SoundState.heartbeatLevel.value = preset.heartbeatLevel
        SoundState.ambience.value = preset.ambience
        SoundState.ambienceLevel.value = preset.ambienceLevel
        SoundState.isochronicEnabled.value = preset.isochronicEnabled
        SoundState.isochronicRate.value = preset.isochronicRate.coerceIn(SoundState.MIN_PULSE_HZ, SoundState.MAX_PULSE_HZ)
        SoundState.isochronicCarrier.value = preset.isochronicCarrier
        SoundState.isochronicLevel.value = preset.isochronicLevel
        SoundState.isochronicRampMinutes.value = preset.isochronicRampMinutes
        SoundState.isochronicEndRate.value = preset.isochronicEndRate.coerceIn(SoundState.MIN_PULSE_HZ, SoundState.MAX_PULSE_HZ)
        SoundState.timerMinutes.value = preset.timerMinutes
        SoundState.fadeMinutes.value = preset.fadeMinutes
        LayerMix.restore(preset.layers)
    }

    /** Guarda el estado actual como [name] (sobrescribe si ya existe). */
    fun save(context: Context, name: String) {
        // Example: "  Night  " becomes "Night"; a name that is blank after trimming saves nothing.
        val clean = name.trim().take(24)
        if (clean.isEmpty()) return
        val preset = capture(clean)
        // The name match ignores case, so saving "night" replaces "Night" in its own slot and the
        // entry takes the new spelling.
        list.value = list.value.indexOfFirst { it.name.equals(clean, true) }.let { idx ->
            when {
                idx >= 0 -> list.value.toMutableList().also { it[idx] = preset }
                // Full list and a new name: with 12 entries, the oldest is dropped and the new one
                // appended, so the size stays 12.
                list.value.size >= MAX_PRESETS -> list.value.drop(1) + preset
                else -> list.value + preset
            }
        }
        persist(context)
    }

    fun remove(context: Context, name: String) {
        // Unlike save, this match is case-sensitive and removes every entry with exactly that
        // name.
        list.value = list.value.filterNot { it.name == name }
        persist(context)
    }

    fun load(context: Context) {
        // A non-empty list means storage was already read, so repeated calls do nothing.
        if (list.value.isNotEmpty()) return  // ya cargado
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        // No stored key at all is the only case that seeds defaults and writes them back.
        if (raw == null) {
            list.value = seed(context)  // preajustes iniciales útiles
            persist(context)
            return
        }
        // If parsing fails, the list becomes empty and the stored text stays as it is until the
        // next persist overwrites it.
        list.value = runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { Preset.fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun persist(context: Context) {
        val arr = JSONArray()
        list.value.forEach { arr.put(it.toJson()) }
        // apply() writes in the background, so a read right after may still see the old value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    /** Preajustes de fábrica. */
    private fun seed(context: Context): List<Preset> = listOf(
        Preset(
            context.getString(R.string.preset_deep_sleep), true, Timbre.DEEP_DRIFT, 0.5f,
            true, 44, 0.42f, Ambience.NONE, 0.5f, false, 2f, Carrier.LOW, 0.4f,
            0, 0.5f, 90, 10, defaultLayers()),
        Preset(
            context.getString(R.string.preset_rain_night), true, Timbre.WARM, 0.42f,
            false, 52, 0.5f, Ambience.RAIN, 0.55f, false, 4f, Carrier.LOW, 0.4f,
            0, 0.5f, 60, 5, defaultLayers()),
        Preset(
            context.getString(R.string.preset_shore), true, Timbre.SLOW_DRIFT, 0.5f,
            false, 52, 0.5f, Ambience.OCEAN, 0.55f, false, 4f, Carrier.LOW, 0.4f,
            0, 0.5f, 60, 5, defaultLayers()),
        Preset(
            context.getString(R.string.preset_sitting), true, Timbre.CHOIR, 0.55f,
            false, 52, 0.5f, Ambience.NONE, 0.5f, true, 4f, Carrier.LOW, 0.4f,
            30, 0.5f, 0, 0, defaultLayers()),
    )

    /**
     * Every layer starts at the 0.5 mix level.
     */
    private fun defaultLayers(): Map<Layer, Float> = Layer.entries.associateWith { 0.5f }
}
