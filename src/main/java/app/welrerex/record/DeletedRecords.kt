package app.welrerex.record

import kotlinx.serialization.Serializable

/**
 * Per-kind counts of this profile's deleted records.
 */
@Serializable
data class DeletedRecords(
    val visits: Int = 0,
    val confirmations: Int = 0,
    val memos: Int = 0,
    val shares: Int = 0,
    val events: Int = 0,
)
