/*
 * Serializable page of memos whose next-page cursor decodes as null when the field is absent.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
data class MemoPageDto(
    val items: List<MemoDto>,
    val nextCursor: String? = null,
)
