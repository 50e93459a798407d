package app.welrerex

/** 흐름의 시계 — 현재 시각(ms). */
object GraphFlowClock : () -> Long {
    /**
     * Wall-clock time, so it jumps if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
