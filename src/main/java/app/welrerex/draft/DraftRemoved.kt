package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * 초안에서 개별 기록이 빠졌음을 알린다. [reason]에 빠진 이유를 담는다.
 */
@Serializable
data class DraftRemoved(
    val memo_id: String,
    val reason: String,
)
