/*
 * Runs one feedback submission: it flags busy, sends on the IO dispatcher, logs and records usage
 * only on SENT, clears busy, calls flushNow, then updates the UI state.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.FeedbackResult
import app.welrerex.record.UsageLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submits feedback, then updates busy/feedback/error state. */
internal suspend fun feedbackSubmit(
    graph: Graph,
    log: UsageLog,
    activity: RecordActivity,
    flushNow: () -> Unit,
    busy: MutableState<Boolean>,
    feedbackError: MutableState<String?>,
    feedbackDue: MutableState<Boolean>,
    error: MutableState<String?>,
    text: String,
    lastRecordId: MutableState<String>,
) {
    busy.value = true
    val res = withContext(Dispatchers.IO) { feedbackSendResult(graph, text, log, lastRecordId) }
    if (res == FeedbackResult.SENT) {
        log.log("feedback", "feedback_sent", source = "sys", value = "now", ref = lastRecordId.value)
        withContext(Dispatchers.IO) { logFeedbackUsage(graph) }
    }
    busy.value = false
    flushNow()
    // On REFUSED, feedbackDue stays set and only the refusal message is shown.
    if (res == FeedbackResult.REFUSED) {
        feedbackError.value = activity.getString(R.string.cfb_refused)
        return
    }
    // SENT and QUEUED both reach this point, so a queued send also clears the due flag; only the
    // message tells the two apart.
    graph.feedbackOnce = true
    feedbackDue.value = false
    feedbackError.value = null
    error.value =
        activity.getString(if (res == FeedbackResult.QUEUED) R.string.cfb_offline else R.string.cfb_thanks)
}
