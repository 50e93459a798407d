package app.welrerex.record

import kotlinx.serialization.Serializable

// 記錄條目：項目 key、醫師寫句、證據 memo id、填寫方與可選的數值表。
@Serializable
data class RecordItem(
    val item: String,
    val text: String,
    val evidence_memo_ids: List<String>,
    val filled_by: String,
    val values: Map<String, Double>? = null,          // 可選；為 null 時序列化省略
)
