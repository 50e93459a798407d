/*
 * Defines a serializable payload whose single field is a ticket string.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
internal data class CompleteReq(val ticket: String)
