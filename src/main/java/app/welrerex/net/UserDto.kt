/*
 * Kotlinx-serializable data holder for a user's id, provider and name.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(val id: String, val provider: String, val name: String)
