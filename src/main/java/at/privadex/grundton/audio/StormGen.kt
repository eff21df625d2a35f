package at.privadex.grundton.audio

import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

/**
 * The storm: gusting wind, driving rain and occasional thunder. [next] produces them as three
 * stereo stems so each can sit in the mix on its own: [windL]/[windR], [rainL]/[rainR] and
 * [thunderL]/[thunderR].
 *
 * Wind is pink noise through a state-variable filter whose cutoff follows the [Swell] gust, so it
 * brightens as it swells; the right channel reads the swell at an offset phase. Rain reuses
 * [RainGen], dense bed plus drops. Thunder strikes at random intervals, each a low filtered
 * rumble plus a brighter, shorter crack.
 */
internal class StormGen(private val sampleRate: Int) {

    /**
     * Fixed seed, so every instance produces the same storm from the start.
     */
    private val rnd = Random(451)

    // --- wind ---
    private val pinkL = Pink()
    private val pinkR = Pink()
    private val svfL = Svf()
    private val svfR = Svf()
    private val gust = Swell(sampleRate, 6.3, 9.7, 14.9, 0.45f, 0.33f, 0.22f)

    // --- rain ---
    private val rain = RainGen(sampleRate, seed = 977)

    // --- thunder ---
    private var clock = 0
    /**
     * clock and nextStrike count samples; the first strike comes after 3 s.
     */
    private var nextStrike = sampleRate * 3
    private var rolling = false
    private var slow = 0f
    private var slowDecay = 0f
    private var fast = 0f
    private var fastDecay = 0f
    private var crackSlow = 0f
    private var crackSlowDecay = 0f
    private var crackFast = 0f
    private var crackFastDecay = 0f
    private var strikeAmp = 0f
    private var rumble = 0f
    private var crackL = 0f
    private var crackR = 0f
    private val bodyL = FloatArray(3)
    private val bodyR = FloatArray(3)
    private var lowA = 0f
    private var midA = 0f
    private val rumbleA = onePole(2f, sampleRate)

    /** Wind stems — gain-scaled. */
    var windL = 0f; private set
    var windR = 0f; private set

    /** Rain stems — bed plus drops, gain-scaled. */
    var rainL = 0f; private set
    var rainR = 0f; private set

    /** Thunder stems — gain-scaled, silent between strikes. */
    var thunderL = 0f; private set
    var thunderR = 0f; private set

    /**
     * Each call advances every stem by one sample; call it once per sample at sampleRate.
     */
    fun next() {
        // Wind — evolving band-limited noise, gusting.
        val gL = gust.value()
        val gR = gust.value(offset = 0.17)
        // Both channels read the swell before it advances, so they share one sample's phase.
        gust.advance()
        // Cutoff argument spans 180 at a calm swell to 1080 at full gust.
        svfL.step(pinkL.next(rnd.nextFloat() * 2f - 1f), svfF(180f + 900f * gL, sampleRate), 0.5f)
        svfR.step(pinkR.next(rnd.nextFloat() * 2f - 1f), svfF(180f + 900f * gR, sampleRate), 0.5f)
        // Level runs from 0.3 at swell 0 to 1.0 at swell 1; at 0.5 it is 0.475.
        windL = svfL.low * 4.2f * (0.3f + 0.7f * gL * gL) * WIND_GAIN
        windR = svfR.low * 4.2f * (0.3f + 0.7f * gR * gR) * WIND_GAIN

        // Rain — dense bed plus drops.
        rain.next()
        rainL = (rain.bedL + rain.dropL) * RAIN_GAIN
        rainR = (rain.bedR + rain.dropR) * RAIN_GAIN

        // Thunder — a new strike scheduled 24–36 s after the previous one starts.
        if (!rolling && clock >= nextStrike) {
            // A strike starts only once the previous one has died away. Filter states carry over
            // between strikes; only the envelopes restart.
            rolling = true
            val attack = 0.1f + rnd.nextFloat() * 0.12f
            val decay = 2.8f + rnd.nextFloat() * 2.4f
            // exp(-1/(sampleRate·τ)) is the per-sample factor for a time constant of τ seconds; at
            // 48 kHz and τ = 4 s it is about 0.9999948.
            slowDecay = exp(-1.0 / (sampleRate * decay)).toFloat()
            fastDecay = exp(-1.0 / (sampleRate * attack)).toFloat()
            slow = 1f; fast = 1f
            crackSlowDecay = exp(-1.0 / (sampleRate * 0.9)).toFloat()
            crackFastDecay = exp(-1.0 / (sampleRate * 0.045)).toFloat()
            crackSlow = 1f; crackFast = 1f
            strikeAmp = 0.85f + rnd.nextFloat() * 0.3f
            lowA = onePole(110f + rnd.nextFloat() * 60f, sampleRate)
            midA = onePole(520f + rnd.nextFloat() * 260f, sampleRate)
            // Measured from this strike's start, so a strike still rolling at that moment pushes
            // the next one later.
            nextStrike = clock + ((24f + rnd.nextFloat() * 12f) * sampleRate).toInt()
        }
        var tL = 0f
        var tR = 0f
        if (rolling) {
            // slow and fast both start at 1, so env starts at 0, rises over the attack and then
            // follows slow down.
            val env = slow - fast
            val crackEnv = crackSlow - crackFast
            // The slow check stops the first sample, where env is still 0, from ending the strike.
            if (env < 0.0005f && slow < 0.02f) {
                rolling = false
            } else {
                slow *= slowDecay; fast *= fastDecay
                crackSlow *= crackSlowDecay; crackFast *= crackFastDecay
                rumble += (abs(rnd.nextFloat() * 2f - 1f) - rumble) * rumbleA
                // rumble stays within 0..1, so rb spans 0.55 to 1.45.
                val rb = 0.55f + 0.9f * rumble

                val nL = rnd.nextFloat() * 2f - 1f
                // Three cascaded one-pole stages, each channel fed its own noise.
                bodyL[0] += (nL - bodyL[0]) * lowA
                bodyL[1] += (bodyL[0] - bodyL[1]) * lowA
                bodyL[2] += (bodyL[1] - bodyL[2]) * lowA
                val nR = rnd.nextFloat() * 2f - 1f
                bodyR[0] += (nR - bodyR[0]) * lowA
                bodyR[1] += (bodyR[0] - bodyR[1]) * lowA
                bodyR[2] += (bodyR[1] - bodyR[2]) * lowA

                crackL += ((rnd.nextFloat() * 2f - 1f) - crackL) * midA
                crackR += ((rnd.nextFloat() * 2f - 1f) - crackR) * midA

                val rollL = bodyL[2] * env * rb * 30f
                val rollR = bodyR[2] * env * rb * 30f
                tL = (rollL + crackL * crackEnv * 2.2f) * strikeAmp
                tR = (rollR + crackR * crackEnv * 2.2f) * strikeAmp
            }
        }
        clock++
        thunderL = tL * THUNDER_GAIN
        thunderR = tR * THUNDER_GAIN
    }

    private companion object {
        const val WIND_GAIN = 0.19f
        const val RAIN_GAIN = 0.54f
        const val THUNDER_GAIN = 0.143f
    }
}
