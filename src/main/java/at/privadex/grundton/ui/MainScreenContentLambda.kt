package at.privadex.grundton.ui

import androidx.compose.runtime.Composer

/**
 * Holds the screen's arguments so Compose can call mainScreenContent again with the same values
 * plus a fresh composer and changed mask.
 */
class MainScreenContentLambda(
    val flagA: Boolean,
    val flagB: Boolean,
    val amount: Long,
    val flagC: Boolean,
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val index: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: androidx.compose.runtime.Composer?,
        changed: Int
    ) {
        mainScreenContent(
            flagA,
            flagB,
            amount,
            flagC,
            onStart,
            onStop,
            index,
            composer,
            changed
        )
    }
}
