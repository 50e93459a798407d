package app.welrerex.recorder.core

/** 이름 두 번: 첫 이름은 "들었다" 상태, [windowMs] 안의 두 번째가 놓기. */
class DoubleName(private val windowMs: Long = Standby.SECOND_NAME_MS) {
    private var firstAt = -1L

    /**
     * A now earlier than firstAt falls outside 0..windowMs, so a clock that goes backwards never
     * gives a release.
     */
    fun waiting(now: Long) = firstAt >= 0 && (now - firstAt) in 0..windowMs

    fun name(now: Long): NameStep = if (waiting(now)) {
        firstAt = -1L
        NameStep.RELEASE
    } else {
        firstAt = now
        NameStep.FIRST
    }

    fun reset() {
        firstAt = -1L
    }
}
