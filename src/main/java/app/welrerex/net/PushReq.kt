/*
 * Serializable push-registration body carrying a token, with platform defaulting to "android".
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
internal data class PushReq(
    val token: String,
    val platform: String = "android",
)
