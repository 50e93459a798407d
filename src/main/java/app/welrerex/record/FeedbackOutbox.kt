package app.welrerex.record

import kotlinx.serialization.json.Json

class FeedbackOutbox(
    private val store: LogStore,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { DeviceMark.fresh() },
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val lock = Any()

    /** Cả vòng gửi chạy cuối hàng: tín hiệu sinh từ một cú chạm cũng đi có thứ tự. */
    private val sending = Any()

    private var queue = ArrayDeque<QueuedFeedback>()

    init {
        val f = runCatching {
            store.load()?.let { json.decodeFromString<FeedbackQueueFile>(it) }
        }.getOrNull()
        if (f != null) {
            // A stored file that is missing or fails to decode leaves the queue empty. On load,
            // entries without a valid id are dropped and only the newest MAX_QUEUE are kept.
            queue.addAll(f.items.filter { ok(it.req) }.takeLast(MAX_QUEUE))
        }
    }

    private fun ok(r: FeedbackReq): Boolean = r.id?.let { it.matches(ID) } == true

    /** Ghi hàng chờ xuống kho; lỗi ghi bị bỏ qua. */
    private fun persist() {
        runCatching {
            store.save(json.encodeToString(FeedbackQueueFile(queue.toList())))
        }
    }

    /** Gỡ đúng bản đã xếp theo id, không bao giờ gỡ đầu hàng theo thứ tự gọi. */
    private fun remove(id: String?) = synchronized(lock) {
        queue = ArrayDeque(queue.filter { it.req.id != id })
        persist()
    }

    /** Số bản đang chờ gửi. */
    fun pending(): Int = synchronized(lock) { queue.size }

    /** Các bản tín hiệu đang chờ, theo thứ tự xếp hàng. */
    fun items(): List<FeedbackReq> = synchronized(lock) { queue.map { it.req } }

    /** Mốc xếp hàng theo id. */
    fun times(): Map<String, Long> = synchronized(lock) {
        queue.mapNotNull { f -> f.req.id?.let { it to f.at } }.toMap()
    }

    /** Xếp bản tín hiệu vào hộp gửi. Bản thiếu id hợp lệ được cấp id mới tại đây;
     *  bản trùng id với bản đã xếp không được thêm lần hai. */
    fun put(req: FeedbackReq, at: Long? = null): FeedbackReq = synchronized(lock) {
        // A valid id is 16 to 40 letters, digits, '_' or '-'. Any other id, including null, is
        // replaced.
        val r = if (ok(req)) req else req.copy(id = newId())
        // A duplicate id keeps the first entry and its original queued time.
        if (queue.none { it.req.id == r.id }) queue.addLast(QueuedFeedback(r, at ?: now()))
        // When over the limit, the oldest entries are dropped: the 51st put evicts the head.
        while (queue.size > MAX_QUEUE) queue.removeFirst()
        persist()
        r
    }

    /** Gửi ngay một bản; còn QUEUED thì bản ở lại hộp gửi để thử tiếp. Chờ cuối lượt
     *  gửi đang chạy để bản mới không vượt hàng. */
    fun submit(req: FeedbackReq, send: (FeedbackReq) -> Int): FeedbackResult = synchronized(sending) {
        attempt(put(req), send)
    }

    private fun attempt(r: FeedbackReq, send: (FeedbackReq) -> Int): FeedbackResult {
        // If send throws, the result is QUEUED, so the entry stays for a later retry.
        val out = runCatching { classify(send(r)) }.getOrDefault(FeedbackResult.QUEUED)
        // REFUSED and GONE are removed as well, so they are never retried.
        if (out != FeedbackResult.QUEUED) remove(r.id)
        return out
    }

    /** Gửi dần theo thứ tự, dừng ở bản đầu tiên QUEUED. onLate nhận bản SENT kèm độ trễ ms
     *  tính từ lúc xếp hàng; lỗi của onLate không dừng vòng gửi. Trả tổng kết đếm theo kết quả. */
    fun flush(onLate: (FeedbackReq, Long) -> Unit = { _, _ -> }, send: (FeedbackReq) -> Int): Map<FeedbackResult, Int> = synchronized(sending) {
        val tally = mutableMapOf<FeedbackResult, Int>()
        for (qf in synchronized(lock) { queue.toList() }) { // copy: attempt tự gỡ giữa vòng
            val r = qf.req
            val out = attempt(r, send)
            if (out == FeedbackResult.SENT) {
                // The delay is clamped at 0 so a clock that moved backwards never yields a
                // negative value.
                runCatching { onLate(r, (now() - qf.at).coerceAtLeast(0)) }
            }
            // The break comes before counting, so a QUEUED entry never appears in the tally. Later
            // entries wait behind it, which keeps them in order.
            if (out == FeedbackResult.QUEUED) break
            tally[out] = (tally[out] ?: 0) + 1
        }
        tally
    }

    fun clear() = synchronized(lock) { queue.clear(); persist() }

    companion object {
        const val MAX_QUEUE = 50
        private val ID = Regex("^[A-Za-z0-9_-]{16,40}$")

        /** Phân loại mã trả: 200..299 gửi xong, 400 bị từ chối,
         *  403/404/413/415 bỏ hẳn, còn lại giữ lại để thử sau. */
        fun classify(status: Int): FeedbackResult = when (status) {
            in 200..299 -> FeedbackResult.SENT
            400 -> FeedbackResult.REFUSED
            403, 404, 413, 415 -> FeedbackResult.GONE
            else -> FeedbackResult.QUEUED
        }
    }
}
