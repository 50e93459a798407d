/*
 * Decides which input mode is offered and shown, and whether the mic listens or tap input is
 * blocked, from a stored mode string. Unknown or null modes count as unpicked.
 */
package app.welrerex.draft

object InputMode {
    const val BOTH = "input.both"
    const val VOICE = "input.voice"
    const val KEYBOARD = "input.keyboard"

    /** Whether the voice-only choice is offered. */
    const val VOICE_ONLY_VISIBLE = true

    /** Voice-only mode blocks tap input. */
    const val VOICE_BLOCKS_TAP = true

    val ALL = listOf(VOICE, KEYBOARD, BOTH)

    fun choices(voiceOnly: Boolean = VOICE_ONLY_VISIBLE): List<String> =
        if (voiceOnly) listOf(VOICE, BOTH, KEYBOARD) else listOf(BOTH, KEYBOARD)

    /**
     * Unknown or null stored values give null; VOICE falls back to BOTH when voice-only is hidden.
     */
    fun shown(stored: String?, voiceOnly: Boolean = VOICE_ONLY_VISIBLE): String? = when {
        stored !in ALL -> null
        stored == VOICE && !voiceOnly -> BOTH
        else -> stored
    }

    fun micOn(mode: String?): Boolean = mode == VOICE || mode == BOTH
    fun tapBlocked(mode: String?): Boolean = mode == VOICE && VOICE_BLOCKS_TAP

    /**
     * ("home", "input.keyboard", "input.voice") gives "home.keyboard-voice", and a null from gives
     * "home.none-voice".
     */
    fun switchValue(screen: String, from: String?, to: String): String =
        screen + "." + (from?.removePrefix("input.") ?: "none") + "-" + to.removePrefix("input.")

    fun switchTargets(mode: String?, voiceOnly: Boolean = VOICE_ONLY_VISIBLE): List<String> =
        when {
            mode == VOICE -> listOf(BOTH)
            mode == KEYBOARD -> if (voiceOnly) listOf(BOTH, VOICE) else listOf(BOTH)
            else -> emptyList()
        }

    fun listenAfterPick(mode: String?): Boolean = micOn(mode)
    fun handBar(voiceScreen: Boolean, mode: String?): Boolean = voiceScreen && mode == VOICE
    fun needsPick(mode: String?): Boolean = mode !in setOf(VOICE, KEYBOARD, BOTH)
}
