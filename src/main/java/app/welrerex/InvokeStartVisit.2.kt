package app.welrerex

/**
 * This wraps startVisit in a named function so it can be handed to the io runner.
 */
suspend fun invokeStartVisit(startVisit: suspend () -> Unit) { startVisit() }
