/*
 * Hosts GrundtonWidget in Robolectric's AppWidgetManager shadow and checks it against SoundState.
 * Each helper first refreshes the widget and then reads the view the manager last applied. This
 * gives the status text from the content description and the button icon from its drawable
 * resource, and button clicks are checked by the service start and stop they record.
 */
package at.privadex.grundton.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import at.privadex.grundton.R
import at.privadex.grundton.audio.PlaybackService
import at.privadex.grundton.model.SoundState
import at.privadex.grundton.resetState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GrundtonWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = shadowOf(AppWidgetManager.getInstance(app))
    private var id = 0

    @Before
    fun place() {
        resetState()
        // Each test places a new widget, which reads the state freshly reset just before.
        id = manager.createWidget(GrundtonWidget::class.java, R.layout.widget_grundton)
    }

    private fun view(): View {
        // Without refresh, the view would still show the previous state.
        GrundtonWidget.refresh(app)
        return manager.getViewFor(id)
    }

    private fun status() = view().findViewById<ImageView>(R.id.widget_status)!!.contentDescription.toString()

    private fun icon() = shadowOf(view().findViewById<ImageView>(R.id.widget_button)!!.drawable).createdFromResId

    @Test
    fun showsTheStatusOfEachState() {
        assertEquals("A steady tone to rest on", status())
        assertEquals(R.drawable.ic_widget_play, icon())
        SoundState.isRunning.value = true
        assertEquals("No timer", status())
        // 125 999 ms is cut down to 125 whole seconds, which shows as 2:05.
        SoundState.remainingMs.value = 125_999
        assertEquals("2:05", status())
        assertEquals(R.drawable.ic_widget_stop, icon())
        // While paused, the widget shows the play icon even though running is still true.
        SoundState.isPaused.value = true
        assertEquals("Paused", status())
        assertEquals(R.drawable.ic_widget_play, icon())
    }

    @Test
    fun buttonStartsPlaybackWhenStoppedAndStopsItWhenRunning() {
        view().findViewById<View>(R.id.widget_button)!!.performClick()
        // Runs the work the click posted to the main looper before the recorded start is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        SoundState.isRunning.value = true
        view().findViewById<View>(R.id.widget_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
