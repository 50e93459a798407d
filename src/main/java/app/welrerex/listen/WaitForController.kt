package app.welrerex.listen

/**
 * Puts the wake controller, if there is one, back into waiting.
 */
internal fun waitForController() {
    // Does nothing while no controller is set.
    Listener.controller
        ?.startWaiting()
}
