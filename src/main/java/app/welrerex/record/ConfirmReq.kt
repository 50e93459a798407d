/*
 * Serializable confirmation request bundling a record's items and evidence memos under one record
 * id.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

/**
 * Decoding input without role or client_confirmed_at uses the defaults declared below.
 */
@Serializable
data class ConfirmReq(
    val record_id: String,
    val change_flag: String,
    val items: List<RecordItem>,
    val evidence: List<EvidenceMemo>,
    val role: String = "care_worker",
    val client_confirmed_at: String? = null,
)
