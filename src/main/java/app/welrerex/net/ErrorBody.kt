/*
 * Serializable shape nesting a code and message string under an error field.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(
    val error: ErrorDetail,
) {
    @Serializable
    data class ErrorDetail(
        val code: String,
        val message: String,
    )
}
