/*
 * Provides a home-screen widget whose whole look comes from SoundState at the moment build runs.
 * System updates and the public refresh both call build and push the same views to every placed
 * widget. A tap on the button sends ACTION_TOGGLE back to this provider, which starts or stops
 * PlaybackService and then redraws. The status text is drawn into a bitmap so it can use the app
 * font.
 */
package at.privadex.grundton.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.RemoteViews

import androidx.core.content.res.ResourcesCompat

import at.privadex.grundton.MainActivity
import at.privadex.grundton.R
import at.privadex.grundton.audio.PlaybackService
import at.privadex.grundton.model.SoundState

import java.util.Locale

/**
 * Home-screen widget with a play/stop button that toggles the tone through the
 * [PlaybackService] and shows the current playback status.
 */
class GrundtonWidget : AppWidgetProvider() {

    /**
     * One RemoteViews serves every id because build reads only SoundState, not the widget id.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = build(context)
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, views)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called first so the standard widget broadcasts still reach onUpdate; after that, only
        // the toggle action goes on.
        super.onReceive(context, intent)
        if (intent.action != ACTION_TOGGLE) return
        if (SoundState.isRunning.value) {
            PlaybackService.stop(context)
        } else {
            // Load the persisted tone, then start the playback service; if that fails,
            // open the app with the autostart extra instead.
            SoundState.load(context)
            // Any exception thrown by start is caught here and leads to opening the app instead.
            runCatching { PlaybackService.start(context) }.onFailure {
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(MainActivity.EXTRA_AUTOSTART, true)
                )
            }
        }
        // Runs after either branch and redraws with whatever SoundState holds right after the
        // start or stop call returns.
        refresh(context)
    }

    companion object {
        /**
         * Must match the action set on the button intent in build; onReceive ignores any other
         * action.
         */
        private const val ACTION_TOGGLE = "at.privadex.grundton.widget.TOGGLE"

        /** Redraw every placed widget to match the current engine state. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            // A failure while listing ids is treated like having no widgets: refresh returns
            // quietly.
            val ids = runCatching {
                manager.getAppWidgetIds(ComponentName(context, GrundtonWidget::class.java))
            }.getOrNull() ?: return
            // Skips building views and rendering the bitmap when no widget is placed.
            if (ids.isEmpty()) return
            val views = build(context)
            for (id in ids) {
                // Each update is caught on its own, so a failure for one id does not stop the
                // rest.
                runCatching { manager.updateAppWidget(id, views) }
            }
        }

        private fun build(context: Context): RemoteViews {
            val running = SoundState.isRunning.value
            val paused = SoundState.isPaused.value
            val left = SoundState.remainingMs.value
            val views = RemoteViews(context.packageName, R.layout.widget_grundton)
            views.setImageViewResource(
                R.id.widget_button,
                // Stop icon while playing; play icon otherwise, including when paused.
                if (running && !paused) R.drawable.ic_widget_stop else R.drawable.ic_widget_play,
            )
            // Active dial background while running.
            views.setInt(
                R.id.widget_button,
                "setBackgroundResource",
                if (running) R.drawable.widget_dial_active else R.drawable.widget_dial,
            )
            // The order decides the text: paused is tested first, so a paused timer shows the
            // paused label rather than the clock. For example, running with left = 90000 shows
            // "1:30", and running with left = 0 shows the no-timer text.
            val status = when {
                paused -> context.getString(R.string.paused)
                // Running with a timer shows the remaining time.
                running && left > 0 -> clock(left)
                running -> context.getString(R.string.no_timer)
                else -> context.getString(R.string.tagline)
            }
            // Drawn as a bitmap so the status can use Montserrat, which RemoteViews can't set.
            views.setImageViewBitmap(R.id.widget_status, statusBitmap(context, status))
            views.setContentDescription(R.id.widget_status, status)
            // Request codes 0 and 1 keep the broadcast and activity PendingIntents apart.
            // FLAG_UPDATE_CURRENT reuses any existing broadcast intent and refreshes its contents.
            views.setOnClickPendingIntent(
                R.id.widget_button,
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, GrundtonWidget::class.java).setAction(ACTION_TOGGLE),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            // Tapping the widget background opens the app.
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context,
                    1,
                    Intent(context, MainActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            return views
        }

        /** Render [text] in Montserrat Medium (dp sizes scaled to density). */
        private fun statusBitmap(context: Context, text: String): Bitmap {
            // Sizes are given in dp and multiplied by density; 39 at density 2.0 gives 78 px text.
            val density = context.resources.displayMetrics.density
            // Falls back to the default typeface when loading the font throws or returns null.
            val typeface = runCatching {
                ResourcesCompat.getFont(context, R.font.montserrat_medium)
            }.getOrNull() ?: Typeface.DEFAULT
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = 39f * density
                // Same ARGB value as TextPrimary, as a raw Int because Paint takes an Int; toInt
                // keeps the low 32 bits of the Long.
                color = 0xFFD6E2E0.toInt()
                letterSpacing = 0.05f
            }
            val metrics = paint.fontMetrics
            val padding = (6f * density).toInt()
            // Width is the text width plus padding on both sides. coerceAtLeast(1) keeps
            // createBitmap from getting a zero size, for example when the text is empty.
            val width = (paint.measureText(text) + padding * 2).toInt().coerceAtLeast(1)
            // ascent is negative, so descent minus ascent is the full line height; there is no
            // vertical padding.
            val height = (metrics.descent - metrics.ascent).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Putting the baseline at minus ascent places the top of the ascent at y = 0, so the
            // glyphs fill the bitmap from top to bottom.
            Canvas(bitmap).drawText(text, padding.toFloat(), -metrics.ascent, paint)
            return bitmap
        }

        /** Minutes and seconds as m:ss. */
        internal fun clock(ms: Long): String {
            // Integer division truncates, so 90999 ms becomes 90 s; negative input becomes 0.
            val totalSeconds = (ms / 1000).toInt().coerceAtLeast(0)
            // Locale.US keeps ASCII digits on every device. Minutes do not wrap into hours: 3725 s
            // prints as "62:05".
            return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
        }
    }
}
