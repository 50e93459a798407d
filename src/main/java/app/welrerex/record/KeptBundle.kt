/*
 * Serializable bundle of one owner's confirms, feedback requests and queued events, stamped with a
 * time; size counts all three lists together.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class KeptBundle(
    val owner: String,
    val at: Long,
    val confirms: List<KeptConfirm> = emptyList(),
    val feedback: List<FeedbackReq> = emptyList(),
    val events: List<QueuedEvent> = emptyList(),
    val feedbackAt: Map<String, Long> = emptyMap(),
) {
    val size: Int get() = confirms.size + feedback.size + events.size
}
