/*
 * Defines a serializable payload whose only field is a confirm string.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteBody(val confirm: String)
