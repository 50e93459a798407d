/*
 * Hands the feedback send to the caller's io runner, so sendFeedbackBlock runs in whatever context
 * that runner gives.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.UsageLog

/** Runs the feedback send through [io]. */
internal suspend fun feedbackIoBlock(
    io: suspend (suspend () -> Unit) -> Unit,
    graph: Graph,
    screen: String,
    text: String,
    stars: Int?,
    log: UsageLog,
    activity: RecordActivity,
    error: MutableState<String?>,
) {
    io {
        // Arguments pass through unchanged; the outcome message is written into error.
        sendFeedbackBlock(graph, screen, text, stars, log, activity, error)
    }
}
