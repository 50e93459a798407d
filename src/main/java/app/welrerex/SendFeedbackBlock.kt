package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.FeedbackReq
import app.welrerex.record.FeedbackResult
import app.welrerex.record.UsageLog

/**
 * Sends free-text feedback for [screen] and reports the outcome through [error]:
 * refused, queued (offline) or thanks.
 */
internal fun sendFeedbackBlock(
    graph: Graph,
    screen: String,
    text: String,
    stars: Int?,
    log: UsageLog,
    activity: RecordActivity,
    error: MutableState<String?>,
) {
    // Blank text is sent as a null text, so a send with only stars still goes out.
    val main = graph.sendFeedback(
        FeedbackReq(
            screen = screen,
            kind = "button",
            text = text.ifBlank { null },
            stars = stars,
            session_id = log.sessionId,
        ),
    )
    // Only SENT is logged and counted; queued and refused sends are not.
    if (main == FeedbackResult.SENT) {
        // Delivered: log it and count the usage.
        log.log("feedback", "feedback_sent", "sys", "now", "button_$screen")
        graph.usage("F20")
        graph.usage("feedback")
    }
    // The error state also carries the thanks text; any result except REFUSED or QUEUED shows
    // thanks.
    error.value = activity.getString(
        when (main) {
            FeedbackResult.REFUSED -> R.string.cfb_refused
            FeedbackResult.QUEUED -> R.string.cfb_offline
            else -> R.string.feedback_thanks
        },
    )
}
