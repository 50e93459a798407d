package app.welrerex.recorder.core

import kotlinx.serialization.Serializable

/** The voice table: which recorded voices exist. */
@Serializable
data class VoiceBook(
    val version: Int = 1,
    val default: Map<String, String> = emptyMap(),
    val voices: List<VoiceEntry> = emptyList(),
) {
    /**
     * Incomplete entries count as absent; among duplicates the first complete match wins.
     */
    fun voice(lang: String, id: String): VoiceEntry? =
        voices.firstOrNull { it.lang == lang && it.id == id && it.complete }
    /**
     * Not checked against voices; voice() may still return null for this id.
     */
    fun defaultId(lang: String): String? = default[lang]
    // Sorted by gender, then age; an age of 0 (unknown) sorts last.
    fun choices(lang: String): List<VoiceEntry> =
        voices.filter { it.lang == lang && it.complete }
            .sortedWith(compareBy({ it.gender }, { if (it.age == 0) 999 else it.age }))
    companion object { val EMPTY = VoiceBook() }
}
