package app.welrerex.recorder.core

/**
 * 진입·해제 경로. [wire] 는 직렬화에 쓰는 값.
 */
enum class StandbyHow(val wire: String) {
    /** 버튼. */
    BUTTON("button"),

    /** 두 번 부름. */
    NAME2("name2"),
}
