package app.welrerex

/** Withdraw this visit, clear local data, and start a fresh visit. */
suspend fun withdrawAndStartVisit(graph: Graph, startVisit: suspend () -> Unit) {
    // Throws if recordFlow is null, before any local data is cleared.
    graph.recordFlow!!.withdraw()
    graph.markConsent(false, true)
    // Clear local feedback, journal, and setup.
    graph.feedbackOutbox.clear()
    graph.journalAutosave.clear()
    graph.setupStore.clear()
    graph.usage("F2")
    // The new visit starts only after consent is updated and all three local stores are cleared.
    startVisit()
}
