/*
 * Runs the real PlaybackService under Robolectric and captures every PCM block it writes to an
 * AudioTrack. A ShadowAudioTrack listener runs on the audio thread and stores each block together
 * with the SoundState values at the moment it was written, in a list the test thread reads under a
 * lock. Tests set SoundState, start the service from its own start intent, wait for a number of
 * blocks, then check pitch with a Goertzel filter, loudness with RMS, and rhythm with per-block
 * peaks. The stereo samples are interleaved, and the block counts assume 10 ms blocks at 48 kHz.
 */
package at.privadex.grundton.audio

import android.app.Application
import android.app.Notification
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import at.privadex.grundton.model.Ambience
import at.privadex.grundton.model.Layer
import at.privadex.grundton.model.LayerMix
import at.privadex.grundton.model.SoundState
import at.privadex.grundton.model.Timbre
import at.privadex.grundton.resetState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    /** One written block with the state the audio thread had just published. */
    class Block(val pcm: ShortArray, val remainingMs: Long, val fading: Boolean, val limiter: Int)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared by the audio thread, which appends to it, and the test thread, which reads it; every
     * access synchronizes on the list itself.
     */
    private val blocks = mutableListOf<Block>()
    /**
     * Decodes little-endian 16-bit samples. The low byte is masked to 0..255 and the signed high
     * byte is shifted in. For example, bytes 0x34 and 0x12 give 0x1234 = 4660, and 0xFF and 0xFF
     * give -1.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        val pcm = ShortArray(data.size / 2) { ((data[2 * it].toInt() and 0xff) or (data[2 * it + 1].toInt() shl 8)).toShort() }
        synchronized(blocks) {
            blocks += Block(pcm, SoundState.remainingMs.value, SoundState.isFading.value, SoundState.limiterLevel.value)
        }
    }
    /**
     * Kept in a field so that tearDown can destroy the service even when an assertion fails
     * partway through a test.
     */
    private var service: ServiceController<PlaybackService>? = null

    @Before
    fun setUp() {
        // resetState clears SoundState's loaded flag, so this load really reads the preferences
        // again.
        resetState()
        SoundState.load(app)
        // Tests start without a timer unless they set timerMinutes themselves.
        SoundState.timerMinutes.value = 0
        // The listener is registered on the shadow class as a whole, so tearDown must remove it or
        // it would keep collecting in later tests.
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun tearDown() {
        // The service is destroyed before the listener is removed, so no block arrives
        // half-handled.
        service?.destroy()
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    /** Starts the service as the widget and the screen do. */
    private fun start(): ServiceController<PlaybackService> {
        synchronized(blocks) { blocks.clear() }
        // Robolectric only records the intent sent by start. The service is then built from that
        // same intent and given startId 1.
        PlaybackService.start(app)
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(PlaybackService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }
    }

    private fun stop() {
        service?.destroy()
        service = null
    }

    /** Waits until at least [count] blocks are written; returns them. */
    private fun await(count: Int): List<Block> {
        // Waits for at most 60 s of wall-clock time, then fails with the count reached so far.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            synchronized(blocks) { if (blocks.size >= count) return blocks.toList() }
            // Runs the work that is queued on the main looper while waiting, since nothing else
            // drives that looper during the test.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        throw AssertionError("only ${blocks.size} blocks written")
    }

    /** One channel (0 left, 1 right) of blocks [from, to). */
    private fun channel(b: List<Block>, from: Int, to: Int, ch: Int = 0): FloatArray =
        b.subList(from, to).flatMap { blk -> (ch until blk.pcm.size step 2).map { blk.pcm[it] / 32768f } }.toFloatArray()

    /**
     * Goertzel filter at a 48 kHz sample rate. It returns the squared magnitude of the bin at hz,
     * and only ratios between bins are compared. At 108 Hz, k = 2cos(2π·108/48000) ≈ 1.9998.
     */
    private fun goertzel(x: FloatArray, hz: Double): Double {
        val k = 2 * cos(2 * PI * hz / 48_000)
        var s1 = 0.0
        var s2 = 0.0
        for (v in x) { val s = v + k * s1 - s2; s2 = s1; s1 = s }
        return s1 * s1 + s2 * s2 - k * s1 * s2
    }

    /**
     * Root mean square; an empty array gives NaN.
     */
    private fun rms(x: FloatArray) = sqrt(x.sumOf { it.toDouble() * it } / x.size)

    @Test
    fun pureToneAloneSoundsAt108HzAndStopEndsIt() {
        SoundState.timbre.value = Timbre.PURE
        val c = start()
        assertTrue(SoundState.isRunning.value)
        // Skips the first 100 blocks (1 s) and analyses the next 2 s of the left channel.
        val left = channel(await(300), 100, 300)
        val p108 = goertzel(left, 108.0)
        // A pure tone has no energy at the octave above or the octave below: each must be under
        // 1/1000 of the power at 108 Hz.
        assertTrue(p108 > 1000 * goertzel(left, 216.0))
        assertTrue(p108 > 1000 * goertzel(left, 54.0))
        // The foreground notification reports the playing state and offers Pause and Stop actions.
        val n = shadowOf(c.get()).lastForegroundNotification
        assertEquals("Playing", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Pause", "Stop"), n.actions.map { it.title.toString() })
        stop()
        assertFalse(SoundState.isRunning.value)
        // Stopping also clears the countdown back to -1.
        assertEquals(-1L, SoundState.remainingMs.value)
    }

    /** Peak of each block of one channel. */
    private fun peaks(b: List<Block>) = b.map { blk -> blk.pcm.maxOf { abs(it.toInt()) } }

    @Test
    fun heartbeatAloneBeatsAtItsRate() {
        SoundState.toneEnabled.value = false
        SoundState.heartbeatEnabled.value = true
        SoundState.heartbeatBpm.value = 60
        start()
        // 400 blocks are 4 s, or four beats at 60 bpm. Block i starts at i·10 ms, so beat 2 covers
        // blocks 200 to 299.
        val p = peaks(await(400))
        // Each 1 s beat: lub at 0 s, dub at 0.30 s, both gone by 0.75 s.
        for (beat in 1..3) {
            assertTrue(p.subList(beat * 100, beat * 100 + 40).all { it > 0 })
            assertTrue(p.subList(beat * 100 + 76, beat * 100 + 100).all { it == 0 })
        }
    }

    @Test
    fun isochronicPulseRampsToItsEndRateThenHolds() {
        SoundState.toneEnabled.value = false
        SoundState.isochronicEnabled.value = true
        SoundState.isochronicRate.value = 4f
        SoundState.isochronicEndRate.value = 0.5f
        SoundState.isochronicRampMinutes.value = 1
        start()
        // 6800 blocks are 68 s: the one-minute ramp plus 8 s at the end rate.
        val b = await(6800)
        // Pulse onsets (a silent block, then a sounding one) per window.
        fun onsets(from: Int, to: Int) = peaks(b.subList(from, to)).zipWithNext().count { (a, c) -> a == 0 && c > 0 }
        // 200 blocks are 2 s. A pulse that already sounds in block 0 has no silent block before it
        // and is not counted.
        assertEquals(7, onsets(0, 200))        // about 4 Hz at the start
        // 600 blocks are 6 s, so 0.5 Hz gives 3 onsets.
        assertEquals(3, onsets(6100, 6700))    // 0.5 Hz once the minute has passed
        // The pulse carrier is still 108 Hz with no octave above it.
        assertTrue(goertzel(channel(b, 6200, 6300), 108.0) > 1000 * goertzel(channel(b, 6200, 6300), 216.0))
    }

    @Test
    fun timerCountsDownFadesOutAndStopsTheService() {
        // With the fade as long as the timer, the whole minute is a fade.
        SoundState.timerMinutes.value = 1
        SoundState.fadeMinutes.value = 1
        val c = start()
        val end = System.currentTimeMillis() + 60_000
        // Polls until the service clears the running flag itself, for at most 60 s.
        while (SoundState.isRunning.value && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertFalse(SoundState.isRunning.value)
        // The service must stop itself when the timer runs out, not be destroyed by the test.
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        val b = synchronized(blocks) { blocks.toList() }
        assertEquals(6000, b.size)   // 60 s of 10 ms blocks
        // Block 50 is 0.5 s in, so about 59.5 s remain; rounding down to whole seconds gives 59
        // 000.
        assertEquals(59_000L, b[50].remainingMs / 1000 * 1000)
        assertTrue(b[50].fading)
        assertEquals(0L, b.last().remainingMs)
        // The last 10 blocks (100 ms) of the left channel are all below 0.001.
        assertTrue(channel(b, 5990, 6000).all { abs(it) < 0.001f })
        // Half way through the fade is louder than its last second.
        assertTrue(rms(channel(b, 3000, 3100)) > 10 * rms(channel(b, 5900, 6000)))
    }

    @Test
    fun pauseGivesSilenceAndHoldsTheTimerThenResumeSounds() {
        SoundState.timerMinutes.value = 45
        val c = start()
        await(100)
        PlaybackService.pause(app)
        // Delivers the recorded pause intent to the running service with startId 2.
        c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(SoundState.isPaused.value)
        val atPause = synchronized(blocks) { blocks.size }
        // Allows two blocks of slack after the pause, then requires the next 10 to be fully
        // silent.
        val paused = await(atPause + 12).subList(atPause + 2, atPause + 12)
        assertTrue(paused.all { blk -> blk.pcm.all { it.toInt() == 0 } })
        // A single distinct remainingMs across the paused blocks means the 45-minute countdown is
        // held.
        assertEquals(1, paused.map { it.remainingMs }.distinct().size)
        val n = shadowOf(c.get()).lastForegroundNotification
        assertEquals("Paused", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Resume", n.actions[0].title.toString())

        PlaybackService.resume(app)
        c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        val atResume = synchronized(blocks) { blocks.size }
        val after = await(atResume + 20)
        // Allows 10 blocks after the resume, then requires sound in the next 10.
        assertTrue(rms(channel(after, atResume + 10, atResume + 20)) > 0.001)
    }

    @Test
    fun eachSceneSoundsAndEachLayerCanBeSilenced() {
        SoundState.toneEnabled.value = false
        for (scene in listOf(Ambience.RAIN, Ambience.OCEAN, Ambience.FOREST, Ambience.STORM)) {
            SoundState.ambience.value = scene
            val layers = Layer.entries.filter { it.ambience == scene }
            // Every layer alone, then all of them at 0 (OCEAN has none: the whole scene once).
            val mixes = layers.map { on -> layers.associateWith { if (it == on) 1f else 0f } } +
                listOf(layers.associateWith { 0f })
            // With no layers, takeIf yields null, so the scene is played once with an empty mix.
            for (mix in mixes.takeIf { layers.isNotEmpty() } ?: listOf(emptyMap())) {
                // Restored before start so that the new service plays this mix.
                LayerMix.restore(mix)
                start()
                val level = rms(channel(await(500), 300, 500))
                stop()
                // An empty mix (OCEAN) must sound. An all-zero mix must be exactly silent, with a
                // delta of 0.
                if (mix.isNotEmpty() && mix.values.all { it == 0f }) assertEquals("$scene silent", 0.0, level, 0.0)
                else assertTrue("$scene $mix sounds: $level", level > 0.002)
            }
        }
    }

    @Test
    fun birdGapsInsideAPhraseAreShort() {
        // Drives the bird generator directly at 48 kHz, outside the service, for 5 s. A sample
        // counts as sounding when the left output is nonzero.
        val bird = BirdGen(48_000)
        val sounding = BooleanArray(48_000 * 5) { bird.next(); bird.outL != 0f }
        // Silent runs between chirps (the silence before the first chirp has none before it); the
        // rest of 3 s or more after a phrase is left out below.
        val gaps = Regex("(?<=1)0+(?=1)").findAll(sounding.joinToString("") { if (it) "1" else "0" }).map { it.value.length }.toList()
        // Gaps shorter than 48 000 samples (1 s) count as lying inside a phrase.
        val inPhrase = gaps.filter { it < 48_000 }
        assertTrue(inPhrase.size >= 2)
        assertTrue("$inPhrase", inPhrase.all { it in 2_880..8_640 })   // 0.06 to 0.18 s
    }

    @Test
    fun limiterWorksAtFullLevelsAndNothingClips() {
        // Every level, every layer of every scene and the master are set to full, so the limiter
        // is pushed as hard as the settings allow.
        SoundState.humLevel.value = 1f
        SoundState.heartbeatEnabled.value = true
        SoundState.heartbeatLevel.value = 1f
        SoundState.ambience.value = Ambience.STORM
        SoundState.ambienceLevel.value = 1f
        LayerMix.restore(Layer.entries.associateWith { 1f })
        SoundState.isochronicEnabled.value = true
        SoundState.isochronicLevel.value = 1f
        SoundState.masterLevel.value = 1f
        start()
        val b = await(1500)
        // At least one block must have been written while the published limiter level was above 0.
        assertTrue(b.maxOf { it.limiter } > 0)
        // abs below 32767 also rules out -32768, so no sample may touch either rail.
        assertTrue(b.all { blk -> blk.pcm.all { abs(it.toInt()) < 32767 } })
    }
}
