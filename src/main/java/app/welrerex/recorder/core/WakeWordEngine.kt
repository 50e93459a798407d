package app.welrerex.recorder.core

interface WakeWordEngine {

    /** 마이크 프레임 1개 분석. event-only — 히트 순간 true. */
    fun accept(frame: ShortArray): Boolean

    /** 마이크 프레임 1개. 기본 구현은 [accept]와 같이 0/1을 돌려주며
     *  [wide]는 쓰지 않는다. */
    fun names(frame: ShortArray, wide: Boolean): Int = if (accept(frame)) 1 else 0

    fun reset()

    fun close() {}

    /** 엔진 이름 */
    val engine: String
}
