package app.welrerex.record

import kotlinx.serialization.Serializable

// 기록 일괄 삭제 요청.
@Serializable
data class DeleteRecordsReq(
    val confirm: String,
)
