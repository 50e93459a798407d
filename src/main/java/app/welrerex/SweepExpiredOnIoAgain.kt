package app.welrerex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the expiry sweep on the IO dispatcher; true if the room expired. */
private suspend fun sweepExpiredOnIoAgain(graph: Graph): Boolean =
    withContext(Dispatchers.IO) { graph.sweepExpired() }
