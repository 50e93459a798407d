/*
 * Internal serializable pair of a content type string and an Int size.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
internal data class UploadUrlReq(val contentType: String, val size: Int)
