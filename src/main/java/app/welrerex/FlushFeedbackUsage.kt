package app.welrerex

// Records the feedback delivery in the usage log.
internal suspend fun flushFeedbackUsage(graph: Graph) {
    // Writes both usage entries on every call, the coded one first.
    graph.usage("F20")
    graph.usage("feedback")
}
