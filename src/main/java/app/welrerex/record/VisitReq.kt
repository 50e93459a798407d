/*
 * Serializable visit record; snake_case property names become the serialized keys as written.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class VisitReq(val id: String, val elder_id: String, val started_at: String)
