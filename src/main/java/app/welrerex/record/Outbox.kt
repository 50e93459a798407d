/*
 * Queues record bodies and drains them through a caller-supplied send function. Retries are
 * rescheduled with a doubling delay capped at maxDelayMs. Failures that should not be retried are
 * parked with state held:<code>. All entries live in the OutboxStore. drain and release share one
 * lock for every Outbox instance, while enqueue and the counters read the store without it.
 * release returns held entries to pending so they are due on the next drain.
 */
package app.welrerex.record

/**
 * 오프라인 송신 큐 정책: 지수 백오프 + 상한, 4xx 보류, 보류 사유별 해제·재개.
 */
class Outbox(
    private val store: OutboxStore,
    private val nowMs: () -> Long,
    private val baseDelayMs: Long = 30_000,
    private val maxDelayMs: Long = 6 * 60 * 60 * 1000,
) {
    companion object {
        private val LOCK = Any()

        // 인증·동의 문제가 해소된 뒤 해제할 보류 사유.
        val RELEASE_AFTER_ENTRY = setOf(
            "unauthorized", "consent_required", "consent_overseas_required", "http_401", "http_403",
        )
        /**
         * A 2xx status counts as sent, and 429, 409 and any 5xx are retried. Anything else is held
         * under the server code, or under a code such as http_404 when none is given.
         */
        fun classify(status: Int, code: String?): SendResult = when {
            status in 200..299 -> SendResult.Sent
            status == 429 || status >= 500 || status == 409 -> SendResult.Retry
            else -> SendResult.Hold(code ?: "http_$status")
        }
    }

    fun enqueue(recordId: String, visitId: String, body: String) {
        if (store.all().any { it.recordId == recordId }) return // recordId 기준 멱등
        store.put(OutboxEntry(recordId, visitId, body))
    }

    /** 시도 시각이 된 대기 항목만 한 번씩 시도. 반환 = Triple(sent, retried, held) */
    fun drain(send: (OutboxEntry) -> SendResult): Triple<Int, Int, Int> {
        synchronized(LOCK) {
            var sent = 0; var retried = 0; var held = 0
            val now = nowMs()
            for (e in store.all().filter { it.state == "pending" && it.nextAtMs <= now }) {
                // A send that throws is treated as a retry.
                when (val r = runCatching { send(e) }.getOrDefault(SendResult.Retry)) {
                    is SendResult.Sent -> { store.remove(e.recordId); sent++ }
                    is SendResult.Retry -> {
                        // With the default delays, attempt 0 waits 30 s and attempt 3 waits 240 s.
                        // Capping the shift at 20 stops the shifted value from overflowing before
                        // minOf applies the cap.
                        val d = minOf(maxDelayMs, baseDelayMs shl minOf(e.attempts, 20))
                        store.put(e.copy(attempts = e.attempts + 1, nextAtMs = now + d)); retried++
                    }
                    is SendResult.Hold -> { store.put(e.copy(state = "held:${r.code}")); held++ }
                }
            }
            return Triple(sent, retried, held)
        }
    }

    /** 해당 사유만 해제. codes == null 이면 전체. 반환=해제 건수 */
    fun release(codes: Set<String>?): Int = synchronized(LOCK) {
        val heldFiltered = store.all().filter { e ->
            e.state.startsWith("held:") &&
                (codes == null || codes.contains(e.state.removePrefix("held:")))
        }
        // Setting nextAtMs to 0 makes released entries due immediately.
        heldFiltered.forEach { store.put(it.copy(state = "pending", nextAtMs = 0)) }
        heldFiltered.size
    }

    fun release() {
        release(null)
    }

    /**
     * Counts every entry, including held ones.
     */
    fun pending(): Int = store.all().size
    fun held(): Int = store.all().count { it.state.startsWith("held:") }
    fun waiting(): Int = store.all().count { it.state == "pending" }
}
