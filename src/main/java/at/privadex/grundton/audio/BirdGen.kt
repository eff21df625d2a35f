package at.privadex.grundton.audio

import kotlin.random.Random

/**
 * Intermittent birdsong: two birds, each singing now and then a short phrase of chirps. A chirp is
 * a sine swept in pitch, with a quick trill and a smooth rise and fall, placed at the bird's own
 * spot in the stereo field.
 */
internal class BirdGen(private val sampleRate: Int) {
    var outL = 0f; private set
    var outR = 0f; private set

    private val rnd = Random(0xB1D)
    private val birds = arrayOf(Bird(2900f, -0.6f, 2.5f), Bird(3900f, 0.55f, 5.5f))

    fun next() {
        var l = 0f
        var r = 0f
        for (b in birds) {
            val s = b.next() * BIRD_GAIN
            // Linear pan, as in BurstPool.
            l += s * (0.5f - 0.5f * b.pan)
            r += s * (0.5f + 0.5f * b.pan)
        }
        outL = l
        outR = r
    }

    private inner class Bird(private val pitch: Float, val pan: Float, firstSeconds: Float) {
        private var wait = (firstSeconds * sampleRate).toInt()   // samples until the next chirp
        private var chirpsLeft = 0                               // chirps left in this phrase
        private var length = 0
        private var pos = 0
        private var startHz = 0f
        private var endHz = 0f
        private var amp = 0f
        private var phase = 0.0
        private var trill = 0.0

        fun next(): Float {
            if (pos < length) {
                val t = pos.toFloat() / length
                val hz = startHz + (endHz - startHz) * t
                trill += 28.0 / sampleRate
                phase += hz * (1.0 + 0.04 * SineTable.at(trill)) / sampleRate
                pos++
                // Half a sine cycle: a smooth rise and fall over the chirp.
                return SineTable.at(phase) * SineTable.at(0.5 * t) * amp
            }
            if (--wait > 0) return 0f
            if (chirpsLeft == 0) chirpsLeft = 3 + rnd.nextInt(5)
            chirpsLeft--
            val rise = rnd.nextBoolean()
            startHz = pitch * (0.85f + rnd.nextFloat() * 0.3f)
            endHz = startHz * if (rise) 1.25f else 0.7f
            length = ((0.05f + rnd.nextFloat() * 0.09f) * sampleRate).toInt()
            amp = 0.5f + rnd.nextFloat() * 0.5f
            pos = 0
            phase = 0.0
            // A short gap inside a phrase; a long rest after its last chirp.
            val gap = if (chirpsLeft > 0) 0.06f + rnd.nextFloat() * 0.12f else 3f + rnd.nextFloat() * 7f
            wait = (gap * sampleRate).toInt()
            return 0f
        }
    }

    private companion object {
        const val BIRD_GAIN = 0.3f
    }
}
