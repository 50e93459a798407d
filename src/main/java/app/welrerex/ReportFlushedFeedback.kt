package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.FeedbackResult
import app.welrerex.record.UsageLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Flushes pending feedback off the main thread, logs the sent count and
// shows the refused count as an error message.
suspend fun reportFlushedFeedback(
    graph: Graph,
    log: UsageLog,
    activity: RecordActivity,
    errorState: MutableState<String?>,
) {
    // A failed flush yields an empty map, so nothing is logged or shown.
    val delivery = withContext(Dispatchers.IO) { flushFeedbackResult(graph) }
    // Runs whenever the key is present, even for a count of zero.
    delivery[FeedbackResult.SENT]?.let {
        log.log("feedback", "feedback_sent", "sys", "later$it")
        withContext(Dispatchers.IO) { flushFeedbackUsage(graph) }
    }
    delivery[FeedbackResult.REFUSED]?.let {
        errorState.value = activity.getString(R.string.cfb_refused_later, it)
    }
}
