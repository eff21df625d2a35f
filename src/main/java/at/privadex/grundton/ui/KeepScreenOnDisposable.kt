/*
 * Disposal result that clears keepScreenOn on the view when its effect is disposed.
 */
package at.privadex.grundton.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(val view: View) : DisposableEffectResult {
    override fun dispose(
    ) {
        view.keepScreenOn = false
    }
}
