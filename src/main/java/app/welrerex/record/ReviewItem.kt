package app.welrerex.record

import kotlinx.serialization.Serializable

// 待審項目：所屬訪次、提示訊息、建立時間，以及完成後對應的記錄 id。
@Serializable
data class ReviewItem(
    val id: String,
    val visit_id: String,
    val message: String,
    val created_at: String,
    val done_record_id: String? = null,                // 尚未完成時為 null
)
