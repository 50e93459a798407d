/*
 * Serializable drafted item with its text and a list of evidence memo id strings.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

@Serializable
data class DraftItem(
    val item: String,
    val text: String,
    val evidence_memo_ids: List<String>,
    val filled_by: String,
)
