package app.welrerex

import app.welrerex.record.RoomInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Look up one room on the IO dispatcher. The result carries any failure. */
suspend fun fetchRoomInfo(graph: Graph, c: String): Result<RoomInfo> = withContext(Dispatchers.IO) {
    // Any exception thrown by roomInfo becomes a failed Result instead of propagating to the
    // caller.
    runCatching { graph.testOps.roomInfo(c) }
}
