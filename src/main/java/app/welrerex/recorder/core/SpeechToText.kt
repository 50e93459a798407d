package app.welrerex.recorder.core

/**
 * 음성 인식(STT) 포트. 음성을 글자로 바꾼다.
 */
interface SpeechToText {
    val engine: String

    /**
     * Returns either recognized text or NeedsTyping with a failure reason.
     */
    suspend fun transcribe(clip: AudioClip): SttResult
}
