package app.welrerex.net

import kotlinx.serialization.Serializable

// fileKeys lists the memo's file keys; fileKey is the single-key form,
// used only when fileKeys is absent.
@Serializable
data class MemoDto(
    val id: String,
    val body: String,
    val fileKey: String? = null,
    val version: Int,
    val deleted: Boolean,
    val createdAt: String,
    val updatedAt: String,
    // Defaults so a payload that omits the field keeps parsing.
    val pinned: Boolean = false,
    val tags: List<String> = emptyList(),
    val fileKeys: List<String>? = null
) {
    /** File keys in order, falling back to the single fileKey when fileKeys is absent. */
    val photoKeys: List<String> get() = fileKeys ?: listOfNotNull(fileKey)
}
