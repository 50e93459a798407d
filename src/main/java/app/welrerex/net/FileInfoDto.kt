/*
 * Serializable record pairing a key with a content type and integer size.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
data class FileInfoDto(
    val key: String,
    val contentType: String,
    val size: Int,
)
