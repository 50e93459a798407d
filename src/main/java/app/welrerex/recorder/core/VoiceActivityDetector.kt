package app.welrerex.recorder.core

/**
 * Decides whether a short PCM frame carries voice (true) or ambience/silence (false).
 *
 * Stateful implementations override [reset] to clear any state they keep.
 */
interface VoiceActivityDetector {
    /**
     * Stateful implementations may let earlier frames affect the result until reset is called.
     */
    fun isSpeech(frame: ShortArray): Boolean

    /** Resets internal state. No-op by default. */
    fun reset() {}
}
