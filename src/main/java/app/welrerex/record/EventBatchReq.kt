/*
 * Serializable record that pairs a session id string with a list of LogEvent entries.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class EventBatchReq(
    val session_id: String,
    val events: List<LogEvent>
)
