/*
 * Serializable memo record holding an id, text, occurrence time and source.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceMemo(
  val memo_id: String,
  val text: String,
  val occurred_at: String,
  val source: String,
)
