package app.welrerex.net

import kotlinx.serialization.Serializable

/**
 * Internal to this module, and all three fields must be present and non-null.
 */
@Serializable
internal data class UploadUrlDto(val key: String, val url: String, val ticket: String)
