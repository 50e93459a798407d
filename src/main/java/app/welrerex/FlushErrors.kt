package app.welrerex

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.flushErrors(graph: Graph) {
    // Any flush failure is swallowed, so callers never see an error.
    runCatching { graph.errors.flush(graph.api) }
}
