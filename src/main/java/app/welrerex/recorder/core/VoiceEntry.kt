package app.welrerex.recorder.core

import kotlinx.serialization.Serializable

/** 음성 1명분의 메타. */
@Serializable
data class VoiceEntry(
    val lang: String,
    val id: String,
    val gender: String,
    val age: Int,
    val label: String = "",
    val license: String = "",
    val lines: Map<String, VoiceLineFile> = emptyMap(),
) {
    // 모든 ReplyLine 키에 대한 파일이 있으면 true
    val complete: Boolean get() = ReplyLine.entries.all { it.key in lines }
}
