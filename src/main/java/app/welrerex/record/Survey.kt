/*
 * Serializable record of three text answers to a short survey.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class Survey(
    val easy: String,

    val daily: String,

    val one_fix: String,
)
