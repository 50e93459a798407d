package app.welrerex.record

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys exactly as written; fields without defaults must be
 * present when decoding, and the others may be absent.
 */
@Serializable
data class RoomToken(
    val token: String,
    val tester_id: String,
    val caregiver_id: String,
    val kind: String,
    val label: String? = null,
    val expires_at: String,
    val keep_days: Int? = null,
    val keep_until: String? = null,
    val assigned_name: String? = null,
    val same_phone: Boolean = false,
    val name: String? = null,
)
