/*
 * Serializable per-line file record stored as VoiceEntry.lines values; only raw lacks a default.
 */
package app.welrerex.recorder.core

import kotlinx.serialization.Serializable

@Serializable
data class VoiceLineFile(
    val raw: String,
    val text: String = "",
    val bytes: Int = 0,
    val ms: Int = 0,
)
