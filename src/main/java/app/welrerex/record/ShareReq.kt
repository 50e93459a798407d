/*
 * Serializable request body that carries only a single audience string for a share.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable data class ShareReq(val audience: String)
