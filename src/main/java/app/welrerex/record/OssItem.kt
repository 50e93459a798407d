/*
 * Serializable entry pairing a lib and version with its licenses; only licenses has a default, an
 * empty list.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class OssItem(
    val lib: String,
    val version: String,
    val licenses: List<OssLicense> = emptyList(),
)
