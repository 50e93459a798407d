package app.welrerex.recorder.core

/**
 * 컷이 확정된 발화 한 덩어리.
 *
 * [startMs] / [endMs] 는 스트림 기준 밀리초 타임스탬프다. [forcedCut] 이 true면 연속 발화가
 * 최대 길이에 닿아 잘린 클립이다.
 */
data class Segment(
    val index: Int,
    val startMs: Long,
    val endMs: Long,
    val clip: AudioClip,
    val forcedCut: Boolean,
)
