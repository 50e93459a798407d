package app.welrerex

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.flushErrors(graph: Graph) {
    // Any flush failure is swallowed, so callers never see an error.
    runCatching { graph.errors.flush(graph.api) }
}

/** Send queued error reports; a failed flush is ignored. */
internal suspend fun flushErrors(graph: Graph) { runCatching { graph.errors.flush(graph.api) } }
