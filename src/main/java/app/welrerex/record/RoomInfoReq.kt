/*
 * Holds a single code string that kotlinx.serialization can encode and decode as a request
 * payload.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class RoomInfoReq(val code: String)
