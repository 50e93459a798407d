/*
 * Serializable value whose kind, version and granted fields have no defaults, so decoding fails
 * when input lacks any of them.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class ConsentReq(
    val kind: String,
    val version: String,
    val granted: Boolean,
)
