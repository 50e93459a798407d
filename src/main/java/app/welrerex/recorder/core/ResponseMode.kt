package app.welrerex.recorder.core

/** Response modes with their labels and post-reply mute time in ms. */
enum class ResponseMode(val label: String, val muteMs: Int) {
    DING_AND_SCREEN("띵 소리 + 화면 표시(기본)", 400),
    VOICE("「네, 말씀하세요」 음성", 1800),
    /**
     * SCREEN_ONLY and SILENT play nothing, so they need no mute time.
     */
    SCREEN_ONLY("화면 표시만", 0),
    SILENT("무음", 0),
}
