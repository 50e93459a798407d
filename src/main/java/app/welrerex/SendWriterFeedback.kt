package app.welrerex

import app.welrerex.record.FeedbackReq
import app.welrerex.record.UsageLog

/** Send the writer setup feedback; a failure is ignored. */
suspend fun sendWriterFeedback(graph: Graph, other: String, log: UsageLog) {
    // runCatching discards the result, so the caller cannot tell whether sending failed.
    runCatching {
        graph.sendFeedback(FeedbackReq("setup_who", "writer", other, session_id = log.sessionId))
    }
}
