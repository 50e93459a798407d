package app.welrerex.record

import kotlinx.serialization.Serializable

/**
 * 기록 id·방문 id와 본문을 함께 남겨 두는 확인 표식.
 */
@Serializable
data class KeptConfirm(val recordId: String, val visitId: String, val body: String)
