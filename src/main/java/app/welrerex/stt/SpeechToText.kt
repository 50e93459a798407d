package app.welrerex.stt

/** 한 번 받아쓰는 음성 인식. */
interface SpeechToText {
    suspend fun listenOnce(): SttResult
}
