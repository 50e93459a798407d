/*
 * Serializable record holding a token string with its caregiver id, center id and expiry string.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class CaregiverToken(
    val token: String,
    val caregiver_id: String,
    val center_id: String,
    val expires_at: String,
)
