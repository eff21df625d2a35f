/*
 * Loads the stored sound settings and presets into shared state, then shows the main screen, which
 * recomposes from the playback flows as they change. Start and stop on the screen go to
 * PlaybackService. An autostart extra and the notification permission are handled only on a fresh
 * launch. Settings are written back each time the activity stops.
 */
package at.privadex.grundton

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import at.privadex.grundton.audio.PlaybackService
import at.privadex.grundton.model.Presets
import at.privadex.grundton.model.SoundState
import at.privadex.grundton.ui.GrundtonTheme
import at.privadex.grundton.ui.mainScreenContent

/** The app's start: loads the settings and presets, and shows the main screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading comes before setContent, so the first composition already reads the stored
        // values.
        SoundState.load(this)
        Presets.load(this)
        // A null bundle means a fresh launch rather than a recreation such as a rotation, so
        // autostart and the permission request are not repeated.
        if (savedInstanceState == null) {
            // The widget's fallback when it could not start the service itself.
            if (intent.getBooleanExtra(EXTRA_AUTOSTART, false)) PlaybackService.start(this)
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that level, no
            // grant is needed to post the playback notification.
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            }
        }
        setContent {
            GrundtonTheme {
                // Each collected flow recomposes the screen when the service or the audio thread
                // writes it.
                val running by SoundState.isRunning.collectAsState()
                val paused by SoundState.isPaused.collectAsState()
                val remainingMs by SoundState.remainingMs.collectAsState()
                val fading by SoundState.isFading.collectAsState()
                val limiterLevel by SoundState.limiterLevel.collectAsState()
                mainScreenContent(
                    running, paused, remainingMs, fading,
                    { PlaybackService.start(this) }, { PlaybackService.stop(this) },
                    limiterLevel, currentComposer, 0,
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Saving on every stop keeps changes made on screen even if the process is killed later.
        SoundState.save(this)
    }

    companion object {
        internal const val EXTRA_AUTOSTART = "at.privadex.grundton.AUTOSTART"
    }
}
