/*
 * Serializable queue with a session, a sequence number and events, each defaulting when absent.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class QueueFile(val session: String = "", val seq: Int = 0,
                     val events: List<QueuedEvent> = emptyList())
