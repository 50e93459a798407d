package app.welrerex.listen

/**
 * Puts the wake controller, if there is one, back into waiting.
 */
internal fun waitForControllerNow() {
    // Not a suspend function, so it never waits on anything.
    Listener.controller
        ?.startWaiting()
}
