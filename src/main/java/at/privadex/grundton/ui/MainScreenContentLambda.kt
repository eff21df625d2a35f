/*
 * Holds the arguments for mainScreenContent in an object shaped as the (Composer, Int) function
 * Compose calls for content lambdas.
 */
package at.privadex.grundton.ui

import androidx.compose.runtime.Composer

class MainScreenContentLambda(
    val running: Boolean,
    val paused: Boolean,
    val remainingMs: Long,
    val fading: Boolean,
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val limiterLevel: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: Composer?,
        changed: Int
    ) {
        // Each call forwards the stored values together with the composer and changed flags, so
        // mainScreenContent still decides what to skip.
        mainScreenContent(
            running,
            paused,
            remainingMs,
            fading,
            onStart,
            onStop,
            limiterLevel,
            composer,
            changed
        )
    }
}
