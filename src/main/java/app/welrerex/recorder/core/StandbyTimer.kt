package app.welrerex.recorder.core

/**
 * 대기 화면 진입 타이머의 순수 로직 — 마지막 활동 뒤 [idleMs] 가 지나면 진입한다.
 *
 * @param start 처음 활동 시각으로 칠 시각(ms).
 * @param idleMs 진입까지의 무활동 ms(기본 [Standby.IDLE_MS]).
 */
class StandbyTimer(start: Long = 0L, private val idleMs: Long = Standby.IDLE_MS) {
    /** 대기 중인가. */
    @Volatile
    var on: Boolean = false
        private set

    /** 마지막 활동 시각(ms). */
    private var last: Long = start

    /** 활동이 있었다 — 마지막 활동 시각을 [now] 로 갱신한다. 대기 중엔 무시. */
    @Synchronized
    fun active(now: Long) { if (!on) last = now }

    /** 지금 진입해야 하면 대기로 전환하고 true. */
    @Synchronized
    fun enterIfDue(now: Long): Boolean {
        // last is frozen while on. With the default idleMs and last at 0, entry happens at now =
        // 3_600_000.
        if (!on && now - last >= idleMs) {
            on = true
            return true
        }
        return false
    }

    /**
     * 대기에서 해제하고 마지막 활동 시각을 [now] 로 둔다. 대기가 아니었으면 false.
     */
    @Synchronized
    fun release(now: Long): Boolean {
        if (!on) return false
        on = false
        // Restarting the idle count here stops the next check from entering standby again at once.
        last = now
        return true
    }
}
