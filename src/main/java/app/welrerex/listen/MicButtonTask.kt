/*
 * Forwards a mic press to the current controller, if one exists.
 */
package app.welrerex.listen

internal suspend fun micButtonTask() {
    Listener.controller?.micButton()
}
