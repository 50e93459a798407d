/*
 * Groups draft items, missing strings, asks, removals and a rules version.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * Serialized keys follow property names, so rules_version keeps its underscore.
 */
@Serializable
data class Draft(
    val items: List<DraftItem>,
    val missing: List<String>,
    val asks: List<DraftAsk>,
    val removed: List<DraftRemoved>,
    val rules_version: Int,
)
