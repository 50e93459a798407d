package app.welrerex.recorder.core

/** How a spoken reply is delivered. */
sealed interface ReplyAction {
    /**
     * raw and ms come from the voice book line; voiceId names its voice.
     */
    data class PlayFile(val raw: String, val ms: Int, val voiceId: String) : ReplyAction
    data class Speak(val text: String, val lang: String) : ReplyAction
    data object Ding : ReplyAction
}
