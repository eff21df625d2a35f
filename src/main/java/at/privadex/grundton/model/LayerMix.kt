package at.privadex.grundton.model

import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Live, user-facing level (`0..1`) of each [Layer]. Every layer starts at `0.5`; the level flows
 * through to the player via [gain].
 */
object LayerMix {
    /**
     * Holds every Layer entry, so getValue never throws here.
     */
    private val flows: Map<Layer, MutableStateFlow<Float>> =
        Layer.entries.associateWith { MutableStateFlow(0.5f) }

    fun flow(layer: Layer) = flows.getValue(layer)

    fun value(layer: Layer): Float = flows.getValue(layer).value

    /** Amplitude multiplier for the player — unity at the default level (`0.5` → `1.0`), silent
     *  at `0`. */
    fun gain(layer: Layer): Float = value(layer) * 2f

    /** Current levels of every layer — for persisting the mix. */
    fun snapshot(): Map<Layer, Float> = Layer.entries.associateWith { flows.getValue(it).value }

    /** Restores the live mixer to a saved [values] mix — the reverse of [snapshot] — clamping
     *  each level to `0..1`. */
    fun restore(values: Map<Layer, Float>) {
        // Layers absent from values keep their current level.
        values.forEach { (layer, v) -> flows.getValue(layer).value = v.coerceIn(0f, 1f) }
    }

    /** Populates every layer from the saved mix, falling back to `0.5` for any not persisted. */
    fun load(prefs: SharedPreferences) {
        for (layer in Layer.entries) {
            // Keys are "layer_" plus the entry name, so renaming an entry loses its saved level.
            // Stored values are taken without the clamp that restore applies.
            flows.getValue(layer).value = prefs.getFloat("layer_" + layer.name, 0.5f)
        }
    }

    /** Writes the current levels into [editor] for the enclosing prefs edit. */
    fun save(editor: SharedPreferences.Editor) {
        // Only puts values; the caller applies or commits the edit.
        for (layer in Layer.entries) editor.putFloat("layer_" + layer.name, flows.getValue(layer).value)
    }

}
