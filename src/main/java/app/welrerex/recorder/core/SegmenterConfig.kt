package app.welrerex.recorder.core

/**
 * 발화 분절 설정.
 */
data class SegmenterConfig(
    /** 컷이 확정되는 연속 무음 길이. */
    val pauseCutMs: Int = 1200,
    /** 구간이 이 길이에 닿으면 무음을 기다리지 않고 강제 컷. */
    val maxSegmentMs: Int = 60_000,
    /** 발화 길이가 이보다 짧은 구간은 폐기한다. */
    val minSpeechMs: Int = 200,
    /** 음성 시작 앞에 붙일 길이 — 첫 음절이 잘리지 않게. */
    val preRollMs: Int = 300,
) {
    /**
     * These checks also run on copy(). Cuts fire on 20 ms steps, so a pauseCutMs of 1210 needs 61
     * silent frames (1220 ms).
     */
    init {
        require(pauseCutMs in 200..10_000) { "pauseCutMs 범위 밖: $pauseCutMs" }
        require(maxSegmentMs in 5_000..600_000) { "maxSegmentMs 범위 밖: $maxSegmentMs" }
        require(minSpeechMs in 0..5_000) { "minSpeechMs 범위 밖: $minSpeechMs" }
        require(preRollMs in 0..2_000) { "preRollMs 범위 밖: $preRollMs" }
    }

    companion object {
        /** pauseCutMs 후보값. */
        val PAUSE_CHOICES_MS = listOf(800, 1200, 1600)
    }
}
