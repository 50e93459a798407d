/*
 * Serializable session with token, expiry string and user; decoding fails if any field is missing.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val token: String,
    val expiresAt: String,
    val user: UserDto,
)
