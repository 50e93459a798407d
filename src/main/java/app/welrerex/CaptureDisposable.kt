/*
 * Stops capture on the given activity when the Compose effect is disposed.
 */
package app.welrerex

import androidx.compose.runtime.DisposableEffectResult

class CaptureDisposable(private val activity: RecordActivity) : DisposableEffectResult {
    override fun dispose() = activity.stopCapture()
}
