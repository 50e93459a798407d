package app.welrerex

/** Send queued error reports; a failed flush is ignored. */
internal suspend fun flushErrors(graph: Graph) { runCatching { graph.errors.flush(graph.api) } }
