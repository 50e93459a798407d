package app.welrerex.recorder.core

/** 음성 인식 결과. [Text] 가 성공, [NeedsTyping] 이 수동 입력이 필요한 실패. */
sealed interface SttResult {
    /** 인식된 문장. */
    data class Text(val text: String, val engine: String) : SttResult

    /** 자동 인식 실패. */
    data class NeedsTyping(val reason: SttFailure, val engine: String) : SttResult
}
