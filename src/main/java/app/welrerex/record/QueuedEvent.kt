/*
 * Serializable pairing of a LogEvent with a session string.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class QueuedEvent(val session: String, val e: LogEvent)
