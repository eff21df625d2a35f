/*
 * Holds one full set of tuning settings and converts it to and from an org.json JSONObject. toJson
 * writes every field under its own key, with enums stored by constant name and layer levels as a
 * nested object keyed by layer name. fromJson reverses this and treats every key as optional,
 * filling defaults and catching bad enum names, so incomplete or unknown stored data still yields
 * a complete Preset.
 */
package at.privadex.grundton.model

import org.json.JSONObject

/**
 * A complete, nameable snapshot of every setting that defines a tuning.
 *
 * It captures the WHOLE configuration, so switching to one switches
 * *everything*, including the tone on/off and volume.
 */
data class Preset(
    val name: String,
    val toneEnabled: Boolean,
    val timbre: Timbre,
    val humLevel: Float,
    val heartbeatEnabled: Boolean,
    val heartbeatBpm: Int,
    val heartbeatLevel: Float,
    val ambience: Ambience,
    val ambienceLevel: Float,
    val isochronicEnabled: Boolean,
    /** Start pulse rate. */
    val isochronicRate: Float,
    val isochronicCarrier: Carrier,
    val isochronicLevel: Float,
    /** Minutes to drift to [isochronicEndRate] over; 0 = steady. */
    val isochronicRampMinutes: Int,
    val isochronicEndRate: Float,
    val timerMinutes: Int,
    val fadeMinutes: Int,
    val layers: Map<Layer, Float>,
) {
    /**
     * True when [other] describes *this exact same configuration*, ignoring the
     * [name].
     */
    fun sameSettings(other: Preset): Boolean = copy(name = other.name) == other

    /**
     * Floats are written as Double values, which fromJson reads back with optDouble and narrows to
     * Float, so a round trip keeps the same keys.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("toneEnabled", toneEnabled)
        put("timbre", timbre.name)
        put("humLevel", humLevel.toDouble())
        put("heartbeatEnabled", heartbeatEnabled)
        put("heartbeatBpm", heartbeatBpm)
        put("heartbeatLevel", heartbeatLevel.toDouble())
        put("ambience", ambience.name)
        put("ambienceLevel", ambienceLevel.toDouble())
        put("isochronicEnabled", isochronicEnabled)
        put("isochronicRate", isochronicRate.toDouble())
        put("isochronicCarrier", isochronicCarrier.name)
        put("isochronicLevel", isochronicLevel.toDouble())
        put("isochronicRampMinutes", isochronicRampMinutes)
        put("isochronicEndRate", isochronicEndRate.toDouble())
        put("timerMinutes", timerMinutes)
        put("fadeMinutes", fadeMinutes)
        val obj = JSONObject()
        // Only layers present in the map are written; fromJson still gives each Layer entry a
        // level, so missing ones come back as 0.5.
        layers.forEach { (layer, level) -> obj.put(layer.name, level.toDouble()) }
        put("layers", obj)
    }

    companion object {
        /**
         * Every field falls back to a fixed default when its key is absent, so an empty object
         * gives tone on, heartbeat at 52 bpm, a 45-minute timer and a 5-minute fade.
         */
        fun fromJson(o: JSONObject): Preset {
            // Null when "layers" is absent or not an object, in which case every layer gets 0.5
            // below.
            val layersObj = o.optJSONObject("layers")
            return Preset(
                name = o.optString("name"),
                // Without a stored `toneEnabled`, the tone counts as on
                // unless `humSource` is "NONE".
                toneEnabled = if (o.has("toneEnabled")) {
                    // When the key exists but holds no boolean or "true"/"false" string, the
                    // default true keeps the tone on.
                    o.optBoolean("toneEnabled", true)
                } else {
                    // optString returns an empty string for a missing key, so {} gives true and
                    // {"humSource":"NONE"} gives false.
                    o.optString("humSource") != "NONE"
                },
                timbre = enumOr(o.optString("timbre"), Timbre.WARM),
                humLevel = o.optDouble("humLevel", 0.5).toFloat(),
                heartbeatEnabled = o.optBoolean("heartbeatEnabled", false),
                heartbeatBpm = o.optInt("heartbeatBpm", 52),
                heartbeatLevel = o.optDouble("heartbeatLevel", 0.5).toFloat(),
                ambience = enumOr(o.optString("ambience"), Ambience.NONE),
                ambienceLevel = o.optDouble("ambienceLevel", 0.5).toFloat(),
                isochronicEnabled = o.optBoolean("isochronicEnabled", false),
                isochronicRate = o.optDouble("isochronicRate", 4.0).toFloat(),
                isochronicCarrier = enumOr(o.optString("isochronicCarrier"), Carrier.LOW),
                isochronicLevel = o.optDouble("isochronicLevel", 0.5).toFloat(),
                isochronicRampMinutes = o.optInt("isochronicRampMinutes", 0),
                isochronicEndRate = o.optDouble("isochronicEndRate", 0.5).toFloat(),
                timerMinutes = o.optInt("timerMinutes", 45),
                fadeMinutes = o.optInt("fadeMinutes", 5),
                layers = Layer.entries.associateWith { layer ->
                    layersObj?.optDouble(layer.name, 0.5)?.toFloat() ?: 0.5f
                },
            )
        }

        /**
         * enumValueOf throws on an empty or unmatched name, because matching is exact and
         * case-sensitive. runCatching turns that exception into the fallback, so a missing
         * "timbre" key gives WARM.
         */
        private inline fun <reified T : Enum<T>> enumOr(name: String, fallback: T): T =
            runCatching { enumValueOf<T>(name) }.getOrDefault(fallback)
    }
}
