/*
 * Serializable payload carrying one feature string and nothing else.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class UsageReq(val feature: String)
