/*
 * Serializable sync result holding two memo lists, one of accepted memos and one of conflicting
 * memos.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncResultDto(
    val accepted: List<MemoDto>,
    val conflicts: List<MemoDto>,
)
