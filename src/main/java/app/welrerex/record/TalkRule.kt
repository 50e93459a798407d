package app.welrerex.record

/**
 * 대화 녹음을 끊는 규칙을 모은 순수한 자리.
 */
object TalkRule {
    /** 대화 중 침묵 30초면 끊는 경계 */
    const val IDLE_MS = 30_000

    /** 대화 한 조각의 최대 길이 */
    const val MAX_MS = 180_000L

    /**
     * Outside a talk, the route's own idle limit applies unchanged.
     */
    fun idleMs(talk: Boolean, routeIdleMs: Int): Int =
        if (talk) IDLE_MS else routeIdleMs

    fun endsOnQuiet(talk: Boolean, endKind: String): Boolean = talk && endKind == "stop"

    /**
     * Always false outside a talk; inside one, exactly 180_000 ms elapsed already counts as over.
     */
    fun over(talk: Boolean, startedMs: Long, nowMs: Long): Boolean =
        talk && nowMs - startedMs >= MAX_MS

    /**
     * 발화 시작 시각. speechMs 는 0 에서 60초 사이로 자른다.
     */
    fun spokenAt(nowMs: Long, speechMs: Long): Long =
        nowMs - speechMs.coerceIn(0L, 60_000L)

    /**
     * 남은 침묵(초), 0 에서 30 사이.
     */
    fun quietLeft(nowMs: Long, lastHeardMs: Long): Int =
        (((IDLE_MS - (nowMs - lastHeardMs).coerceAtLeast(0L)) / 1000L).toInt())
            .coerceIn(0, IDLE_MS / 1000)
}
