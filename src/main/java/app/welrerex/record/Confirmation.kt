package app.welrerex.record

import kotlinx.serialization.Serializable

/**
 * 訪問ごとの確認スナップショット。
 */
@Serializable
data class Confirmation(
    val record_id: String,
    val visit_id: String,
    val version: Int,
    val change_flag: String,
    val role: String = "care_worker",
    val confirmed_by: String,
    val confirmed_at: String,
    val changed_items: List<String>,
    val items: List<RecordItem>,
    val evidence: List<EvidenceMemo>
)
