package app.welrerex

// Records an error event with the given [code].
suspend fun logErrorEvent(graph: Graph, code: String) {
    // The category is always "error"; only the code varies between calls.
    graph.event("error", code)
}
