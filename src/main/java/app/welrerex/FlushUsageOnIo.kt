package app.welrerex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Write out pending usage counters on the IO dispatcher. */
internal suspend fun flushUsageOnIo(graph: Graph) {
    // The caller suspends until flushUsage returns; the work runs on IO.
    withContext(Dispatchers.IO) { graph.flushUsage() }
}
