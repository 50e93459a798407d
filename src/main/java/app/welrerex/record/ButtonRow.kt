/*
 * One button entry; decoding requires id, kind and name, and missing other fields take their
 * defaults.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class ButtonRow(
    val id: String,
    val kind: String,
    val name: String,
    val value: String = "",
    val label: String = "",         // 表示名（表示用のみ・照合はしない）
    val gone: Boolean = false,      // ButtonIds の照合では見ない
)
