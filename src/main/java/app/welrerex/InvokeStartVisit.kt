package app.welrerex

/** Runs the given visit start action. */
private suspend fun InvokeStartVisit(startVisit: suspend () -> Unit) {
    // Suspends until startVisit finishes; any exception it throws reaches the caller.
    startVisit()
}

/**
 * This wraps startVisit in a named function so it can be handed to the io runner.
 */
suspend fun invokeStartVisit(startVisit: suspend () -> Unit) { startVisit() }
