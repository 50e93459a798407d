package app.welrerex

/** Starts the visit. */
internal suspend fun afterFirstVisitBlock(startVisit: suspend () -> Unit) {
    // Suspends until startVisit returns; its exceptions reach the caller.
    startVisit()
}
