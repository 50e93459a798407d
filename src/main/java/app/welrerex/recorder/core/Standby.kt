package app.welrerex.recorder.core

/**
 * 대기 화면 관련 시간 상수.
 */
object Standby {
    /** 대기 진입까지의 무활동 시간 — 한 시간. */
    const val IDLE_MS = 3_600_000L

    /** 둘째 부름을 받아들이는 창. */
    const val SECOND_NAME_MS = 4_000L
}
