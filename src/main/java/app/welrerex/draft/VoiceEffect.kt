/*
 * Sealed outcomes of a voice command, so a `when` over them can be exhaustive; some carry the
 * affected item or items, and Hook wraps the command itself.
 */
package app.welrerex.draft

sealed interface VoiceEffect {
    data class Changed(val item: String, val unsure: Boolean = false) : VoiceEffect
    data class Unclear(val items: List<String>) : VoiceEffect
    data class Blocked(val item: String) : VoiceEffect
    data class Hook(val command: VoiceCommand) : VoiceEffect
    data object Moved : VoiceEffect
    data object Miss : VoiceEffect
}
