package app.welrerex.recorder.core

/** 음성 인식 실패 사유. */
enum class SttFailure {
    /** 권한 없음. */
    NO_PERMISSION,

    /** STT 엔진을 쓸 수 없음. */
    UNAVAILABLE,

    /** 음성을 감지하지 못함. */
    NO_SPEECH,

    /** 그 밖의 오류. */
    ERROR,

    /** 시간 초과. */
    TIMEOUT,
}
