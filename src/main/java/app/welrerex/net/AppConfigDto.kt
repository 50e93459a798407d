/*
 * Config payload with version thresholds, a message and an optional update URL.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigDto(
    val minVersionCode: Int,
    val latestVersionCode: Int,
    val message: String,
    val updateUrl: String? = null,
)
