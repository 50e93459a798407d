package app.welrerex.recorder.core

import kotlinx.serialization.json.Json

/** 음성팩 카탈로그 파싱. */
object VoicePack {

    /** 기본 음성. */
    const val DEFAULT_VOICE = "girl5_sola"

    /** 기기 TTS. */
    const val DEVICE_TTS = "tts"

    private val json = Json { ignoreUnknownKeys = true }

    /** 카탈로그 JSON → [VoiceBook]. 해석 실패면 빈 장부. */
    fun parse(text: String?): VoiceBook = try {
        // Null becomes empty text, and any decode failure falls to the catch below.
        json.decodeFromString(VoiceBook.serializer(), text.orEmpty())
    } catch (e: Throwable) {
        VoiceBook.EMPTY
    }
}
