package app.welrerex.recorder.core

/**
 * 그대로는 등록할 수 없는 녹음의 이유.
 */
enum class EnrollIssue {
    TOO_SHORT,
    TOO_LONG,
    TOO_QUIET,
    CLIPPED,

    /** 다른 등록 녹음과 다르다. */
    DIFFERENT,
}
