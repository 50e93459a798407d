/*
 * Serializable event request that pairs a kind with a name.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class EventReq(
  val kind: String,
  val name: String,
)
