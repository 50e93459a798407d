/*
 * Serializable record of a source, two counts and a list of OssItem entries; every field has a
 * default value.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class OssFile(
    val source: String = "",
    val count: Int = 0,
    val unknown: Int = 0,
    val items: List<OssItem> = emptyList(),
)
