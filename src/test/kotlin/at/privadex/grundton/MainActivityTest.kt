/*
 * Runs MainActivity under Robolectric with native graphics and drives its Compose screen through
 * the Compose test rule. A rule chain resets the process-wide SoundState and Presets before each
 * activity is launched. Each test then acts on the UI and checks the resulting state, the saved
 * preferences, or the service starts and stops that Robolectric records on the application.
 */
package at.privadex.grundton

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import at.privadex.grundton.audio.PlaybackService
import at.privadex.grundton.model.Presets
import at.privadex.grundton.model.SoundState
import at.privadex.grundton.model.Timbre
import at.privadex.grundton.ui.NightBg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ -> resetState(); base }.around(compose)

    /**
     * A getter, so the application context is fetched on each use rather than when the test class
     * is constructed.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun names() = Presets.list.value.map { it.name }

    @Test
    fun opensWithEverySectionInTheDarkTheme() {
        // onNodeWithText fails when no node has the title, so scrolling to each one proves every
        // section is present.
        for (title in listOf("Tone", "Heartbeat", "Ambience", "Isochronic", "Output", "Timer", "Presets")) {
            compose.onNodeWithText(title).performScrollTo()
        }
        // Scrolls back up to the app title before the screenshot is drawn.
        compose.onNodeWithText("Grundton").performScrollTo()
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The decor view is drawn by hand into an ARGB_8888 bitmap the size of the window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples a pixel 2 px in from the right edge at mid-height; it must be the dark theme
        // background NightBg.
        assertEquals(NightBg.toArgb(), bitmap.getPixel(view.width - 2, view.height / 2))
        // Relative to the test's working directory; mkdirs does nothing if the folder already
        // exists. PNG is lossless, so the quality of 100 has no effect.
        File("target/screenshots").mkdirs()
        File("target/screenshots/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun keepsTheScreenOnWhilePlayingAndTheSwitchIsOn() {
        // The AndroidComposeView inside setContent's ComposeView.
        val screen = (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        // resetState left keepScreenOn true, but nothing is playing yet, so the flag must stay
        // off.
        assertFalse(screen.keepScreenOn)
        // Sets the running flag directly, so no service is needed to make the screen believe it is
        // playing.
        SoundState.isRunning.value = true
        compose.waitForIdle()
        assertTrue(screen.keepScreenOn)
        // The switch starts on after the reset, so one click turns it off.
        compose.onNodeWithText("Keep screen on").performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(SoundState.keepScreenOn.value)
        assertFalse(screen.keepScreenOn)
    }

    @Test
    fun chipSliderAndSwitchChangeTheirStateAndAreSavedWhenTheAppStops() {
        compose.onNodeWithText("Pure").performScrollTo().performClick()
        assertEquals(Timbre.PURE, SoundState.timbre.value)
        // Takes the first node that accepts SetProgress; the humLevel assertion shows that this is
        // the hum level slider.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.9f) }
        assertEquals(0.9f, SoundState.humLevel.value, 0.001f)
        compose.onNodeWithText("Heartbeat on").performScrollTo().performClick()
        assertTrue(SoundState.heartbeatEnabled.value)
        // Moving the activity down to CREATED takes it through onStop, which is where the
        // preferences are expected to be written.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val prefs = app.getSharedPreferences("grundton_prefs", Context.MODE_PRIVATE)
        // The timbre is stored as its enum name.
        assertEquals("PURE", prefs.getString("timbre", null))
        assertTrue(prefs.getBoolean("heartbeatEnabled", false))
    }

    @Test
    fun startAndStopAskThePlaybackService() {
        // Robolectric records the start instead of running the service, and nextStartedService
        // takes that record.
        compose.onNodeWithText("Start").performClick()
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Sets running so that the button reads Stop.
        SoundState.isRunning.value = true
        compose.onNodeWithText("Stop").performClick()
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun presetsSaveByNameApplyAndDelete() {
        // The reset leaves the preset list empty, so these four built-ins must come from the
        // activity's own load.
        assertEquals(listOf("Deep sleep", "Rain night", "Shore", "Sitting"), names())
        // A blank name is tried first; the list check below shows that it adds nothing, while
        // "Evening" is appended.
        for (name in listOf("   ", "Evening")) {
            compose.onNodeWithText("Save as…").performScrollTo().performClick()
            // The name field is the one node that accepts a SetText action.
            compose.onNode(hasSetTextAction()).performTextReplacement(name)
            compose.onNodeWithText("Save").performClick()
        }
        assertEquals(listOf("Deep sleep", "Rain night", "Shore", "Sitting", "Evening"), names())

        compose.onNodeWithText("Deep sleep").performScrollTo().performClick()
        // Applying the built-in "Deep sleep" preset sets a 90-minute timer.
        assertEquals(90, SoundState.timerMinutes.value)

        // A long press on a preset opens the menu that holds Delete.
        compose.onNodeWithText("Shore").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        assertFalse("Shore" in names())
    }

    @Test
    fun autostartExtraStartsPlayback() {
        // Clears the start already recorded from the rule's own activity, so the next record comes
        // from the activity built below.
        shadowOf(app).clearStartedServices()
        // A second activity, launched with the AUTOSTART extra set to true, must start playback by
        // itself without any click.
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("at.privadex.grundton.AUTOSTART", true),
        ).setup()
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
