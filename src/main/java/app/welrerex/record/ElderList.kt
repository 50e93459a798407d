/*
 * Serializable wrapper that holds an ordered list of ElderItem entries under the key items.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable data class ElderList(val items: List<ElderItem>)
