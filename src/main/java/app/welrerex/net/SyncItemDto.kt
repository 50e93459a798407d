package app.welrerex.net

import kotlinx.serialization.Serializable

/**
 * DTO 1 item sync.
 *
 * - `pinned`, `tags`, `fileKeys` opsional; kalau null tidak ikut di-encode (kecuali encodeDefaults aktif).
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
