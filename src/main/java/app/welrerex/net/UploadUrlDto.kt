package app.welrerex.net

import kotlinx.serialization.Serializable

/**
 * Private to this file, and all three fields must be present and non-null.
 */
@Serializable
private data class UploadUrlDto(val key: String, val url: String, val ticket: String)
