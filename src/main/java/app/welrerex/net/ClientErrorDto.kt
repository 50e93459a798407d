package app.welrerex.net

import kotlinx.serialization.Serializable

/** A client error report; [count] defaults to a single occurrence. */
@Serializable
data class ClientErrorDto(
    val kind: String,
    val stack: List<String>,
    val appVersion: String,
    val os: String,
    val device: String,
    val at: String,
    val count: Int = 1,
)
