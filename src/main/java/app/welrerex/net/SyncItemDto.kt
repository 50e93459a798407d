package app.welrerex.net

import kotlinx.serialization.Serializable

/**
 * 동기화로 보내는 메모 한 건.
 *
 * - `pinned`, `tags`, `fileKeys` 는 선택; null 이면 인코딩되지 않는다(encodeDefaults 가 켜져 있지 않으면).
 */
@Serializable
data class SyncItemDto(
    val id: String,
    val body: String,
    val fileKey: String?,
    val version: Int,
    val deleted: Boolean,
    val pinned: Boolean? = null,
    val tags: List<String>? = null,
    val fileKeys: List<String>? = null,
)
