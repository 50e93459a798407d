/*
 * Serializable memo that pairs an id string with its text.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

@Serializable
data class DraftMemo(
    val id: String,
    val text: String,
)
