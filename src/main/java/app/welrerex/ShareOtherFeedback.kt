package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.FeedbackReq
import app.welrerex.record.UsageLog

/** Sends the "Other" share choice, with the free text cut to 30 chars; failures are ignored. */
internal fun shareOtherFeedback(
    graph: Graph,
    log: UsageLog,
    lastRecordId: MutableState<String>,
    other: String,
) {
    // Failures are dropped without queueing or logging; take(30) passes shorter text unchanged.
    runCatching {
        graph.sendFeedback(
            FeedbackReq(
                screen = "share_other",
                kind = "writer",
                text = other.take(30),
                session_id = log.sessionId,
                record_id = lastRecordId.value,
            ),
        )
    }
}
