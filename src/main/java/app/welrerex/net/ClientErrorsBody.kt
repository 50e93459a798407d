/*
 * Bundles client error reports into one serializable body that holds them as a list.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
internal data class ClientErrorsBody(val items: List<ClientErrorDto>)
