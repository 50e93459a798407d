package app.welrerex

// Runs the one-time visit signal through the [io] runner.
suspend fun afterFirstStart(io: suspend (suspend () -> Unit) -> Unit, startVisit: suspend () -> Unit) =
    io { startVisit() }
