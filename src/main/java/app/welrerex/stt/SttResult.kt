package app.welrerex.stt

/**
 * Silence is a separate result from Failed: nothing was recognised, but no error occurred.
 */
sealed class SttResult {
    /** 인식 텍스트 + 발화 시작 시각(ms). */
    data class Text(val text: String, val startedAtMs: Long) : SttResult()
    object PermissionDenied : SttResult()
    object Silence : SttResult()        // 인식된 말 없음
    data class Failed(val why: String) : SttResult()
}
