/*
 * Serializable value with a required ok flag. The at and expires_at fields default to null, so
 * decoding accepts input that leaves them out.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class ConsentPart(
    val ok: Boolean,
    val at: String? = null,
    val expires_at: String? = null,
)
