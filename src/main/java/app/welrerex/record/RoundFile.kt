/*
 * Serializable map of owner keys to round counts; Rounds stores it as JSON.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class RoundFile(val rounds: Map<String, Int> = mapOf())
