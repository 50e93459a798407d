package app.welrerex.record

import kotlinx.serialization.Serializable

/** The request body that failed, plus when it was queued. */
@Serializable
data class QueuedFeedback(val req: FeedbackReq, val at: Long)
