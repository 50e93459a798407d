/*
 * Serializable pair of key and label strings, equal when both fields match.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

@Serializable
data class ShareTarget(val key: String, val label: String)
