/*
 * Sends confirm-screen feedback tagged with the session and current record ids, and maps any
 * failure of the send to a QUEUED result.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.FeedbackReq
import app.welrerex.record.FeedbackResult
import app.welrerex.record.UsageLog

/** Sends the confirm feedback; any failure counts as queued. */
internal fun feedbackSendResult(
    graph: Graph,
    text: String,
    log: UsageLog,
    lastRecordId: MutableState<String>,
): FeedbackResult {
    // runCatching catches any exception from the send, getOrNull turns it into null, and the
    // return then turns that null into QUEUED.
    val res =
        runCatching {
            graph.sendFeedback(
                FeedbackReq(
                    screen = "confirm",
                    kind = "confirm",
                    text = text,
                    session_id = log.sessionId,
                    record_id = lastRecordId.value,
                ),
            )
        }.getOrNull()
    return res ?: FeedbackResult.QUEUED
}
