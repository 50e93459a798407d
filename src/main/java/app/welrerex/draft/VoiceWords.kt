package app.welrerex.draft

/**
 * A free-text field. Every final goes to [on] verbatim unless [isStop] says it
 * ends the input.
 */
class VoiceWords(
    val hints: () -> List<String>,
    val silence: (Int) -> Unit = {},
    val isStop: (String) -> Boolean = { false },
    val on: (String) -> Unit,
) : VoiceRoute
