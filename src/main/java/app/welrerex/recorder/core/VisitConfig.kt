package app.welrerex.recorder.core

/** 방문 기록 설정. */
data class VisitConfig(
    /** 기록 중 스냅숏 간격(ms, 1분 이상). 기본 30분. */
    val snapshotEveryMs: Long = 30 * 60_000L,
    /** 방문 기록 최대 길이(ms, 10분 ~ 12시간). 기본 4시간. */
    val maxVisitMs: Long = 4 * 3600_000L,
    /** 저장 시도 횟수(1~10). 기본 3. */
    val saveAttempts: Int = 3,
    /** 재시도 간 대기(ms). 기본 200. */
    val retryDelayMs: Long = 200L,
) {
    /**
     * These checks also run on copy(), and violations throw IllegalArgumentException.
     */
    init {
        require(snapshotEveryMs >= 60_000L) { "스냅숏 간격은 1분 이상" }
        require(maxVisitMs in 10 * 60_000L..12 * 3600_000L) { "방문 최대 길이는 10분 ~ 12시간" }
        require(saveAttempts in 1..10)
    }
}
