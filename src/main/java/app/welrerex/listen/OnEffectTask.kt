/*
 * Calls startWaiting on the current controller; does nothing when none is set.
 */
package app.welrerex.listen

internal suspend fun onEffectTask() {
    Listener.controller?.startWaiting()
}
