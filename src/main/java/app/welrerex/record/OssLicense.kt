/*
 * Serializable license entry; name and URL are optional and default to null.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class OssLicense(val name: String? = null, val url: String? = null)
