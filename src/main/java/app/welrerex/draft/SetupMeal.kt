/*
 * Defines a setup record that kotlinx.serialization can encode and decode.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any field still decodes, with item becoming
 * "meal".
 */
@Serializable
data class SetupMeal(
    val item: String = "meal",
    val hours: Map<String, List<Int>> = emptyMap(),
    val bases: List<String> = emptyList(),
    val base: String = "",
    val note: String = "",
    val absolute: List<String> = emptyList(),
    val keys: Map<String, String> = emptyMap(),
)
