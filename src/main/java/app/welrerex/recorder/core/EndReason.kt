package app.welrerex.recorder.core

enum class EndReason {
    /** 사용자 정지. */
    USER,

    /** 최대 녹음 길이 도달로 강제 종료. */
    MAX_LENGTH,
}
