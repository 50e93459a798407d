/*
 * Serializable request body carrying a single invite code string.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class InviteReq(val code: String)
