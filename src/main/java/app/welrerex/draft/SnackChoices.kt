/*
 * Serializable record of a label, two string lists and three string-keyed maps; every field
 * defaults to empty, so decoding fills any omitted field with an empty value.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

@Serializable
data class SnackChoices(
    val label: String = "",
    val values: List<String> = emptyList(),
    val whens: List<String> = emptyList(),
    val says: Map<String, List<String>> = emptyMap(),
    val keys: Map<String, String> = emptyMap(),
    val moved: Map<String, String> = emptyMap(),
)
