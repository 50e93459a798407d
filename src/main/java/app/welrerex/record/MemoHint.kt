package app.welrerex.record

object MemoHint {
    /** 첫 메모가 준비 후 이 시간 안에 저장되지 않으면 안내한다 */
    const val LATE_FIRST_MS = 3_000L

    /** 안내 문구의 종류 */
    const val BROADCAST = "broadcast"
    const val GAP = "gap"

    /**
     * 재시도로 다시 연 횟수를 빼고도 두 번 이상 열었으면 다시 연 것으로 본다.
     * [sessions]는 연 횟수, [retries]는 재시도로 다시 연 횟수.
     */
    fun reopened(sessions: Int, retries: Int): Boolean =
        sessions - retries.coerceAtLeast(0) > 1

    /** 안내할지 + 어떤 문구로 알릴지를 정한다. */
    fun of(firstSaved: Boolean, sinceReadyMs: Long, reopened: Boolean): String? = when {
        // Checked before reopened, so a late unsaved first memo gives BROADCAST even when
        // reopened; exactly 3000 ms is not late.
        !firstSaved && sinceReadyMs > LATE_FIRST_MS -> BROADCAST
        reopened -> GAP
        else -> null
    }
}
