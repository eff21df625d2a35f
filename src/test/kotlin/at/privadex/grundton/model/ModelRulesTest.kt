/*
 * Checks model rules directly, without any UI: level curves and their inverses, preset JSON with
 * fallbacks, the stored preset list, migration and clamping of preferences, and LayerMix clamping.
 * Each test starts from resetState and uses the same preferences file as the app.
 */
package at.privadex.grundton.model

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import at.privadex.grundton.resetState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("grundton_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() = resetState()

    private fun names() = Presets.list.value.map { it.name }

    @Test
    fun levelCurvesAndTheirInverses() {
        // Each curve is paired with its value at an input of 0.5. The list below gives each
        // curve's value at 1.
        val curves = listOf(Levels::tone to 0.30f, Levels::heartbeat to 0.80f, Levels::ambience to 0.70f, Levels::isochronic to 0.42f)
        val max = listOf(1f, 1.6f, 1.4f, 1f)
        curves.forEachIndexed { i, (curve, half) ->
            assertEquals(0f, curve(0f), 0f)
            assertEquals(0f, curve(-0.5f), 0f)
            assertEquals(half, curve(0.5f), 1e-4f)
            assertEquals(max[i], curve(1f), 1e-4f)
            assertEquals(max[i], curve(1.7f), 1e-4f)
        }
        // Round trips are checked for the tone, heartbeat and ambience curves only.
        for (x in listOf(0.2f, 0.65f)) {
            assertEquals(x, Levels.inverseTone(Levels.tone(x)), 1e-4f)
            assertEquals(x, Levels.inverseHeartbeat(Levels.heartbeat(x)), 1e-4f)
            assertEquals(x, Levels.inverseAmbience(Levels.ambience(x)), 1e-4f)
        }
        // The inverses clamp too: 3 lies past the ambience maximum of 1.4 and maps to 1, and -1
        // maps to 0.
        assertEquals(1f, Levels.inverseAmbience(3f), 0f)
        assertEquals(0f, Levels.inverseTone(-1f), 0f)
    }

    @Test
    fun presetJsonRoundTripAndFallbacks() {
        Presets.load(app)
        // Each built-in preset survives a trip through its JSON text, as judged by Preset's
        // equals.
        for (p in Presets.list.value) assertEquals(p, Preset.fromJson(JSONObject(p.toJson().toString())))

        // Unknown names fall back: timbre to WARM, ambience to NONE and carrier to LOW. A
        // humSource of NONE turns the tone off, an unknown layer key is dropped, and every missing
        // layer gets 0.5.
        val old = Preset.fromJson(JSONObject("""{"name":"Old","humSource":"NONE","timbre":"GONE",
            "ambience":"DESERT","isochronicCarrier":"ULTRA","layers":{"RAIN_HISS":0.2,"GONE":0.9}}"""))
        assertFalse(old.toneEnabled)
        assertEquals(Timbre.WARM, old.timbre)
        assertEquals(Ambience.NONE, old.ambience)
        assertEquals(Carrier.LOW, old.isochronicCarrier)
        assertEquals(0.2f, old.layers.getValue(Layer.RAIN_HISS), 1e-6f)
        assertEquals(Layer.entries.size, old.layers.size)
        assertEquals(0.5f, old.layers.getValue(Layer.STORM_WIND), 0f)
    }

    @Test
    fun presetsSaveTrimOverwriteDropOldestAndRemove() {
        Presets.load(app)
        assertEquals(listOf("Deep sleep", "Rain night", "Shore", "Sitting"), names())
        // The name is trimmed and then cut to 24 characters, so "An evening of long and quiet
        // rain" keeps "An evening of long and q".
        Presets.save(app, "  An evening of long and quiet rain  ")
        assertEquals("An evening of long and q", names().last())
        // A name that is blank once trimmed is not saved, so the list stays at 5.
        Presets.save(app, " \t ")
        assertEquals(5, names().size)

        SoundState.timerMinutes.value = 15
        // "SHORE" matches "Shore" regardless of case, replaces it at the same index, and captures
        // the current 15-minute timer.
        Presets.save(app, "SHORE")
        assertEquals(listOf("Deep sleep", "Rain night", "SHORE", "Sitting"), names().take(4))
        assertEquals(15, Presets.list.value[2].timerMinutes)

        // Eight more saves make 13 entries. The cap of 12 drops the oldest entry from the front,
        // which is "Deep sleep".
        for (i in 6..13) Presets.save(app, "P$i")
        assertEquals(12, names().size)
        assertEquals("Rain night", names().first())

        Presets.remove(app, "P13")
        assertFalse("P13" in names())
        // What was saved is what the next process loads.
        val saved = Presets.list.value
        // Empties the list in memory, so the load below has to read it back from the preferences.
        Presets.list.value = emptyList()
        Presets.load(app)
        assertEquals(saved, Presets.list.value)
    }

    @Test
    fun anUnparsableStoredListLoadsEmptyAndStays() {
        // The stored text is not valid JSON: the load yields an empty list and leaves the text as
        // it was.
        prefs.edit().putString("presets", "{broken").commit()
        Presets.load(app)
        assertEquals(emptyList<String>(), names())
        assertEquals("{broken", prefs.getString("presets", null))
    }

    @Test
    fun versionOnePrefsAreMigratedOnceAndRangesClamped() {
        // Preferences without a version are migrated through the inverse curves: tone 0.3 becomes
        // 0.5, heartbeat 0.8 becomes 0.5, and ambience 1.4 becomes 1. Out-of-range rates and bpm
        // are clamped to their bounds.
        prefs.edit().putFloat("humLevel", 0.3f).putFloat("heartbeatLevel", 0.8f).putFloat("ambienceLevel", 1.4f)
            .putInt("heartbeatBpm", 120).putFloat("isochronicRate", 9f).putFloat("isochronicEndRate", 0f).commit()
        SoundState.load(app)
        assertEquals(0.5f, SoundState.humLevel.value, 1e-4f)
        assertEquals(0.5f, SoundState.heartbeatLevel.value, 1e-4f)
        assertEquals(1f, SoundState.ambienceLevel.value, 1e-4f)
        assertEquals(SoundState.MAX_BPM, SoundState.heartbeatBpm.value)
        assertEquals(SoundState.MAX_PULSE_HZ, SoundState.isochronicRate.value, 0f)
        assertEquals(SoundState.MIN_PULSE_HZ, SoundState.isochronicEndRate.value, 0f)
        assertEquals(3, prefs.getInt("prefsVersion", 0))

        // The version is now 3, so the second load must not convert 0.5 again.
        resetState()
        SoundState.load(app)
        assertEquals(0.5f, SoundState.humLevel.value, 1e-4f)
    }

    @Test
    fun layerMixRestoreClamps() {
        // Restore clamps each value to the range 0..1. A FOREST_BIRDS value of 1 gives a gain of
        // 2.
        LayerMix.restore(mapOf(Layer.FOREST_BIRDS to 1.8f, Layer.STORM_THUNDER to -0.3f))
        assertEquals(1f, LayerMix.value(Layer.FOREST_BIRDS), 0f)
        assertEquals(0f, LayerMix.value(Layer.STORM_THUNDER), 0f)
        assertEquals(2f, LayerMix.gain(Layer.FOREST_BIRDS), 0f)
    }
}
