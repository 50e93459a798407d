package app.welrerex.recorder.core

/** 호출 이름 검사에서 나온 문제. 앞의 셋은 오류, 뒤의 셋은 경고. */
enum class NameIssue {
    /** 비어 있다. */
    EMPTY,

    /** 한글 음절이 아닌 글자가 있다. */
    NOT_HANGUL,

    /** [WakeName.MAX_LEN]보다 길다. */
    TOO_LONG,

    /** 두 글자 이하라 잘못 걸리기 쉽다. */
    SHORT,

    /** 흔한 대화어다. */
    COMMON,

    /** 사람 이름처럼 들린다. */
    FAMILIAR,
}
