package app.welrerex.draft

import java.time.Instant

/**
 * Where dictation text is routed.
 */
sealed interface VoiceRoute {
    /**
     * Every final sent while this route is bound is dropped, unless a one-shot capture is pending.
     */
    data object None : VoiceRoute

    /**
     * The journal. Text goes to a command first; otherwise it becomes a memo
     * through [add], together with its time and optional `card` hint.
     */
    class Memo(
        val visitId: String,
        val command: (String) -> Boolean = { false },
        val isStop: (String) -> Boolean = { false },
        val add: (text: String, at: Instant, card: String?) -> Unit,
    ) : VoiceRoute

    /**
     * A screen driven by commands: text is parsed by [parser] against [screen]
     * and the current [item], and the result goes to [on].
     */
    class Command(
        val screen: VoiceScreen,
        val parser: VoiceParser,
        val item: () -> String,
        val on: (VoiceCommand) -> Unit,
    ) : VoiceRoute
}
