/*
 * Runs playback as a foreground media service that takes start, pause, resume and stop as intents.
 * The first start builds an AudioTrack and a high-priority thread; the thread asks a fresh Engine
 * for 10 ms blocks and writes them. Pause is a flag in SoundState that the thread checks before
 * each block, so while paused it writes silence and the engine does not advance. Shutdown comes
 * when the sleep timer runs out or a stop arrives, and it always runs on the main thread. It tears
 * down, in order, the thread, the track, the shared state and the foreground. The notification and
 * the widget are refreshed from the main handler whenever the whole second of time left changes.
 */
package at.privadex.grundton.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import at.privadex.grundton.MainActivity
import at.privadex.grundton.R
import at.privadex.grundton.model.SoundState
import at.privadex.grundton.widget.GrundtonWidget

/**
 * Foreground service (mediaPlayback) that owns the audio thread: an [AudioTrack] at 48 kHz,
 * stereo PCM16, fed block by block by the [Engine]. Start, pause, resume and stop come as intents
 * from the screen, the notification and the widget.
 */
class PlaybackService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because the main thread clears it while the audio thread polls it before each
     * block. It also keeps a repeated start from opening a second track.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    private var track: AudioTrack? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        SoundState.load(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Pause and resume only set the flag, then fall through to re-post the foreground
        // notification, so its text and button match the new state.
        when (intent?.action) {
            ACTION_STOP -> {
                shutdown()
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> SoundState.isPaused.value = true
            ACTION_RESUME -> SoundState.isPaused.value = false
        }
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an existing ID does not duplicate it, so this can safely run on
        // every command.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.notif_channel_desc) })
        // A service started through startForegroundService must call startForeground soon
        // afterwards. That is why this comes before play().
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        // A repeated start while already playing only refreshes the notification and the widget.
        if (!running) play()
        GrundtonWidget.refresh(this)
        return START_NOT_STICKY
    }

    private fun play() {
        // One block holds BLOCK_FRAMES stereo frames of two 16-bit samples each: 480 × 4 = 1920
        // bytes.
        val block = ByteArray(BLOCK_FRAMES * 4)
        val minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is the larger of the platform minimum and four blocks (4 × 1920 = 7680
        // bytes).
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setBufferSizeInBytes(maxOf(minBuffer, block.size * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        t.play()
        track = t
        // A fresh start always plays, even if a pause flag was left set.
        SoundState.isPaused.value = false
        SoundState.isRunning.value = true
        // These flags are set before the thread starts, so its first pass sees running and not
        // paused.
        running = true
        // A new Engine for each play means its fade-in, timer and limiter all start from zero
        // frames.
        val engine = Engine(SAMPLE_RATE)
        thread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            while (running) {
                if (SoundState.isPaused.value) {
                    // Silence; the engine does not advance, so the countdown holds.
                    block.fill(0)
                    // Silence keeps the track fed during the pause. The sleep paces the loop at
                    // one block's length: 480 × 1000 / 48000 = 10 ms.
                    t.write(block, 0, block.size)
                    Thread.sleep(BLOCK_FRAMES * 1000L / SAMPLE_RATE)
                    continue
                }
                // Read before render, because render may publish a new remainingMs. Comparing
                // afterwards detects the change of a whole second.
                val second = SoundState.remainingMs.value / 1000
                val going = engine.render(block)
                t.write(block, 0, block.size)
                if (!going) {
                    // shutdown joins this thread, so it is posted to the main thread instead of
                    // being called here. Clearing running first ends the loop.
                    running = false
                    main.post { shutdown() }
                } else if (SoundState.remainingMs.value / 1000 != second) {
                    // This posts only when the second changes, about once a second with a timer,
                    // rather than re-posting the notification every 10 ms.
                    main.post { refresh() }
                }
            }
        }, "grundton-audio").apply { start() }
    }

    /** Shows the current status in the notification and the widget. */
    private fun refresh() {
        // A refresh posted just before a shutdown can run after it. This guard keeps it from
        // bringing the notification back.
        if (!SoundState.isRunning.value) return
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification())
        GrundtonWidget.refresh(this)
    }

    private fun notification(): Notification {
        val paused = SoundState.isPaused.value
        val left = SoundState.remainingMs.value
        // Paused takes precedence over time left. Without a timer (-1) or at zero, the text shows
        // plain playing.
        val text = when {
            paused -> getString(R.string.paused)
            left > 0 -> getString(R.string.notif_remaining, GrundtonWidget.clock(left))
            else -> getString(R.string.notif_playing)
        }
        // With NEW_TASK and CLEAR_TOP, a tap brings back an existing MainActivity instead of
        // stacking another one.
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .addAction(0, getString(if (paused) R.string.resume else R.string.pause),
                action(if (paused) ACTION_RESUME else ACTION_PAUSE))
            .addAction(0, getString(R.string.stop), action(ACTION_STOP))
            .build()
    }

    /**
     * The request code is derived from the action name, so each action gets its own PendingIntent.
     */
    private fun action(name: String): PendingIntent = PendingIntent.getService(this, name.hashCode(),
        Intent(this, PlaybackService::class.java).setAction(name), PendingIntent.FLAG_IMMUTABLE)

    /** Ends playback, whoever asked: the thread, the track, the state, the foreground, the service. */
    private fun shutdown() {
        // Cleared first so the loop exits. The join waits at most a second for the current write
        // to finish before the track it writes to is released.
        running = false
        thread?.join(1000)
        thread = null
        track?.let { it.stop(); it.release() }
        track = null
        // Only a shutdown that found playback running saves the settings. A second call, from
        // onDestroy or a repeated stop, skips the save.
        val wasRunning = SoundState.isRunning.value
        SoundState.isRunning.value = false
        SoundState.isPaused.value = false
        SoundState.isFading.value = false
        // -1 means no timer, the same value Engine publishes when none is set.
        SoundState.remainingMs.value = -1
        SoundState.limiterLevel.value = 0
        if (wasRunning) SoundState.save(this)
        // STOP_FOREGROUND_REMOVE also takes the notification away.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        GrundtonWidget.refresh(this)
        stopSelf()
    }

    override fun onDestroy() {
        // stopService reaches this point without shutdown having run. A null track means shutdown
        // has already done its work.
        if (track != null) shutdown()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "playback"
        private const val NOTIFICATION_ID = 1
        private const val SAMPLE_RATE = 48_000
        /** 10 ms blocks. */
        private const val BLOCK_FRAMES = 480
        private const val ACTION_STOP = "at.privadex.grundton.STOP"
        private const val ACTION_PAUSE = "at.privadex.grundton.PAUSE"
        private const val ACTION_RESUME = "at.privadex.grundton.RESUME"

        fun start(context: Context) {
            // Starting as a foreground service allows a start from outside the screen, such as the
            // widget. onStartCommand then promotes it.
            ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java))
        }

        /** The service's onDestroy ends playback. */
        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackService::class.java))
        }

        fun pause(context: Context) = send(context, ACTION_PAUSE)

        fun resume(context: Context) = send(context, ACTION_RESUME)

        private fun send(context: Context, action: String) {
            // Pause and resume reach the running service as plain commands. onStartCommand sets
            // the flag and updates the notification.
            context.startService(Intent(context, PlaybackService::class.java).setAction(action))
        }
    }
}
