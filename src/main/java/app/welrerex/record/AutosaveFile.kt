/*
 * Serializable list of saved journals; a missing items field decodes as an empty list.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable  data class AutosaveFile(val items: List<SavedJournal> = emptyList())
