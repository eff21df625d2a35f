/*
 * Holds the app's shared settings and live playback state as MutableStateFlow values in one
 * singleton. `load` reads the settings once from SharedPreferences. While doing so it migrates
 * older saved formats and clamps the rates into range. `save` writes every persisted setting back
 * through a single editor, along with the values that `LayerMix` adds. `isRunning`, `isPaused`,
 * `limiterLevel`, `remainingMs` and `isFading` are never loaded or saved, so they start from their
 * defaults in every process.
 */
package at.privadex.grundton.model

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide, observable app state, persisted to SharedPreferences. */
object SoundState {
    val isRunning = MutableStateFlow(false)
    val isPaused = MutableStateFlow(false)
    /** Live limiter activity. */
    val limiterLevel = MutableStateFlow(0)
    /** Countdown in ms until auto-stop; -1 = none. */
    val remainingMs = MutableStateFlow(-1L)
    /** True while the release fade-out runs. */
    val isFading = MutableStateFlow(false)

    // tone
    val toneEnabled = MutableStateFlow(true)
    val timbre = MutableStateFlow(Timbre.WARM)
    val humLevel = MutableStateFlow(0.5f)
    val heartbeatEnabled = MutableStateFlow(false)
    val heartbeatBpm = MutableStateFlow(52)
    val heartbeatLevel = MutableStateFlow(0.5f)
    val ambience = MutableStateFlow(Ambience.NONE)
    val ambienceLevel = MutableStateFlow(0.5f)
    // Isochronic pulse layer, off by default.
    val isochronicEnabled = MutableStateFlow(false)
    val isochronicRate = MutableStateFlow(4f)     // Hz
    val isochronicCarrier = MutableStateFlow(Carrier.LOW)
    val isochronicLevel = MutableStateFlow(0.5f)  // peak level
    // Ramp length in minutes; 0 = no ramp.
    val isochronicRampMinutes = MutableStateFlow(0)
    val isochronicEndRate = MutableStateFlow(0.5f) // Hz — the ramp's end rate

    // output
    val masterLevel = MutableStateFlow(0.7f)

    // session
    val timerMinutes = MutableStateFlow(45)
    /** Release fade-out length in minutes. */
    val fadeMinutes = MutableStateFlow(5)
    val keepScreenOn = MutableStateFlow(true)

    private const val PREFS = "grundton_prefs"
    /**
     * Written on every save. `load` only checks whether the stored version is below 2, so a saved
     * 3 skips the levels migration.
     */
    private const val PREFS_VERSION = 3
    /**
     * Makes `load` run once per process. Later calls return at once and keep any values changed
     * since the first load.
     */
    private var loaded = false

    /** Fade-in length in seconds. */
    const val FADE_IN_SECONDS = 12f

    // Allowed isochronic pulse rate range.
    const val MIN_PULSE_HZ = 0.05f
    const val MAX_PULSE_HZ = 5.4f // Hz

    fun load(context: Context) {
        if (loaded) return; loaded = true
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Absence of the `humLevel` key marks a fresh install, which defaults to the current
        // version and so skips migration. Saved prefs that lack `prefsVersion` are treated as
        // version 1.
        val firstRun = !p.contains("humLevel")          // no saved prefs yet
        val storedVersion = p.getInt("prefsVersion", if (firstRun) PREFS_VERSION else 1)
        // Without a `toneEnabled` key, the tone is on unless the old `humSource` value was exactly
        // "NONE". A missing `humSource` gives null, which is not "NONE", so the tone stays on.
        toneEnabled.value = if (p.contains("toneEnabled")) p.getBoolean("toneEnabled", true)
            else p.getString("humSource", null) != "NONE"   // migrate the old humSource setting
        // A missing key makes `!!` throw, and an unknown name makes `valueOf` throw. `runCatching`
        // turns either case into the default.
        timbre.value = runCatching { Timbre.valueOf(p.getString("timbre", null)!!) }.getOrDefault(Timbre.WARM)
        ambience.value = runCatching { Ambience.valueOf(p.getString("ambience", null)!!) }.getOrDefault(Ambience.NONE)
        isochronicCarrier.value = runCatching { Carrier.valueOf(p.getString("isochronicCarrier", null)!!) }.getOrDefault(Carrier.LOW)
        // Passing the current value as the fallback keeps the in-code default whenever a key is
        // absent.
        humLevel.value = p.getFloat("humLevel", humLevel.value)
        heartbeatEnabled.value = p.getBoolean("heartbeatEnabled", heartbeatEnabled.value)
        heartbeatBpm.value = p.getInt("heartbeatBpm", heartbeatBpm.value)
        heartbeatLevel.value = p.getFloat("heartbeatLevel", heartbeatLevel.value)
        ambienceLevel.value = p.getFloat("ambienceLevel", ambienceLevel.value)
        isochronicEnabled.value = p.getBoolean("isochronicEnabled", isochronicEnabled.value)
        isochronicRate.value = p.getFloat("isochronicRate", isochronicRate.value)
        isochronicLevel.value = p.getFloat("isochronicLevel", isochronicLevel.value)
        isochronicRampMinutes.value = p.getInt("isochronicRampMinutes", isochronicRampMinutes.value)
        isochronicEndRate.value = p.getFloat("isochronicEndRate", isochronicEndRate.value)
        masterLevel.value = p.getFloat("masterLevel", masterLevel.value)
        timerMinutes.value = p.getInt("timerMinutes", timerMinutes.value)
        fadeMinutes.value = p.getInt("fadeMinutes", fadeMinutes.value)
        keepScreenOn.value = p.getBoolean("keepScreenOn", keepScreenOn.value)
        // Reads from the same preferences object, before the version-based migration below.
        LayerMix.load(p)

        // Levels migration: prefs saved before version 2 hold levels on the old scale; convert them
        // once and re-save. Fresh installs start at the current version → no migration.
        if (storedVersion < 2) {
            // Runs only for prefs older than version 2. The `save` call below stores version 3, so
            // the conversion never repeats.
            humLevel.value = Levels.inverseTone(humLevel.value)
            heartbeatLevel.value = Levels.inverseHeartbeat(heartbeatLevel.value)
            ambienceLevel.value = Levels.inverseAmbience(ambienceLevel.value)
            // This save runs before the clamps below, so any out-of-range stored rates stay on
            // disk until the next save.
            save(context)
        }

        // Clamp persisted heartbeat and isochronic rates into their allowed ranges.
        heartbeatBpm.value = heartbeatBpm.value.coerceIn(MIN_BPM, MAX_BPM)
        // Both rates share one range, so a stored 10 Hz becomes 5.4 and a stored 0 becomes 0.05.
        isochronicRate.value = isochronicRate.value.coerceIn(MIN_PULSE_HZ, MAX_PULSE_HZ)
        isochronicEndRate.value = isochronicEndRate.value.coerceIn(MIN_PULSE_HZ, MAX_PULSE_HZ)
    }

    fun save(context: Context) {
        // `apply()` at the end writes asynchronously, so nothing waits on disk.
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // `LayerMix` puts its values into the same editor before `apply()`, so they are committed
        // together with the settings below.
        LayerMix.save(e)
        e.putInt("prefsVersion", PREFS_VERSION)
            .putBoolean("toneEnabled", toneEnabled.value)
            .putString("timbre", timbre.value.name)
            .putString("ambience", ambience.value.name)
            .putString("isochronicCarrier", isochronicCarrier.value.name)
            .putFloat("humLevel", humLevel.value)
            .putBoolean("heartbeatEnabled", heartbeatEnabled.value)
            .putInt("heartbeatBpm", heartbeatBpm.value)
            .putFloat("heartbeatLevel", heartbeatLevel.value)
            .putFloat("ambienceLevel", ambienceLevel.value)
            .putBoolean("isochronicEnabled", isochronicEnabled.value)
            .putFloat("isochronicRate", isochronicRate.value)
            .putFloat("isochronicLevel", isochronicLevel.value)
            .putInt("isochronicRampMinutes", isochronicRampMinutes.value)
            .putFloat("isochronicEndRate", isochronicEndRate.value)
            .putFloat("masterLevel", masterLevel.value)
            .putInt("timerMinutes", timerMinutes.value)
            .putInt("fadeMinutes", fadeMinutes.value)
            .putBoolean("keepScreenOn", keepScreenOn.value)
            .apply()
    }

    // Allowed heartbeat range.
    const val MIN_BPM = 36
    const val MAX_BPM = 80
}
