/*
 * Serializable record pairing a source string with a replacement string, with memo defaulting to
 * true and unsure to false.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

@Serializable
data class Typo(val from: String, val to: String, val memo: Boolean = true, val unsure: Boolean = false)
