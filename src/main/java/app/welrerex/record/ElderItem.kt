/*
 * Serializable record holding an id, an alias and a birth year that is null when omitted from
 * input.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class ElderItem(val id: String, val alias: String, val birth_year: Int? = null)
