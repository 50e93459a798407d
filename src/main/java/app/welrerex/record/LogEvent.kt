/*
 * Defines one serializable log entry record.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

/**
 * Missing value or ref fields decode as null.
 */
@Serializable
data class LogEvent(
    val seq: Int,
    val ts: Long,
    val kind: String,
    val name: String,
    val source: String,
    val value: String? = null,
    val ref: String? = null,
)
