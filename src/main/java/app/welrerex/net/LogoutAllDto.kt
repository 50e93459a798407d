/*
 * Serializable holder of a single integer field, ended, and nothing else.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
data class LogoutAllDto(
    val ended: Int,
)
