/*
 * Wraps the outbox queue as one JSON object; missing items decode as empty.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackQueueFile(val items: List<QueuedFeedback> = emptyList())
