/*
 * Keeps a bounded, persisted queue of usage events, each tagged with a session id, and uploads
 * them in batches through a send function the caller supplies. Every public recording call goes
 * through log, which checks and normalizes the event, starts a new session after a long idle gap,
 * appends the event, trims the queue and saves it. The lock monitor guards queue and counter
 * state, while the sending monitor serializes flushes so that send runs without holding lock.
 * Events leave the queue only after send answers something other than KEEP. A reason for delay is
 * tracked so that a late successful upload appends a "late" event.
 */
package app.welrerex.record

import kotlinx.serialization.json.Json

class UsageLog(
    private val store: LogStore,
    private val now: () -> Long = { ServerClock.now().toEpochMilli() },
    private val newSession: () -> String = { DeviceMark.fresh() },
    private val gate: () -> Boolean = { true },
    private val button: (kind: String, name: String, value: String?) -> String? = { _, _, _ -> null },
) {

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val lock = Any()
    // Held for the whole of flushOne so two flushes never pick up the same head batch; lock is
    // taken only briefly inside it.
    private val sending = Any()
    // Counts voice failures since the last reset or switch; voiceSince is 0 when the start of
    // voice mode is unknown.
    private var voiceFails = 0
    private var voiceSince = 0L
    private var lastFailRef: String? = null

    @Volatile var byVoice: Boolean = false

    @Volatile var paused: Boolean = false

    // Zero means nothing has been logged yet, so the first event never triggers a session change.
    private var lastAt = 0L

    private var session: String = ""
    private var seq = 0
    private var queue = ArrayDeque<QueuedEvent>()
    private var screen: String? = null
    private var screenAt = 0L

    // Reason for the next "late" event; only the first reason set while events are waiting is
    // kept.
    private var lateWhy: String? = null

    init {
        // Load or decode failures leave the queue empty; invalid stored events are dropped and
        // only the newest MAX_QUEUE are kept, while a fresh session is started regardless of the
        // stored one.
        runCatching { store.load()?.let { json.decodeFromString(QueueFile.serializer(), it) } }.getOrNull()
            ?.let { file ->
                queue.addAll(file.events.filter { ok(it) }.takeLast(MAX_QUEUE))
            }
        if (queue.isNotEmpty()) lateWhy = WHY_APP_OFF
        startSession()
    }

    val sessionId: String get() = synchronized(lock) { session }
    fun pending(): Int = synchronized(lock) { queue.size }

    private fun startSession() {
        val id = newSession()
        // An id that fails the pattern, such as a 3-character one, is replaced by
        // DeviceMark.fresh().
        session = if (id.matches(SESSION)) id else DeviceMark.fresh()
        seq = 0
    }

    // Same validation for events loaded from the store and for events passed to restore.
    private fun ok(e: QueuedEvent): Boolean =
        e.session.matches(SESSION) && e.e.kind in KINDS &&
            e.e.name.matches(NAME) && e.e.source in SOURCES &&
            (e.e.value == null || e.e.value.matches(VALUE)) &&
            (e.e.ref == null || e.e.ref.matches(REF))

    // Save failures are swallowed, so the in-memory queue stays authoritative; callers invoke this
    // while holding lock.
    private fun persist() {
        runCatching {
            store.save(json.encodeToString(QueueFile.serializer(), QueueFile(session, seq, queue.toList())))
        }
    }

    fun resetVoiceFails() = synchronized(lock) { voiceFails = 0; lastFailRef = null; voiceSince = now() }

    // Reads and resets the failure state, then logs the exit event with the elapsed seconds, e.g.
    // 90,500 ms in voice mode gives 90; the result is the number of failures before the switch.
    fun voiceSwitched(screen: String): Int = synchronized(lock) {
        val fails = voiceFails
        val failRef = lastFailRef
        // seconds spent in voice mode, or -1 when unknown
        val secs = if (voiceSince > 0) (now() - voiceSince) / 1000 else -1L
        voiceFails = 0; lastFailRef = null; voiceSince = 0
        log("voice", VoiceFail.OUT, "sys", VoiceFail.outValue(screen, secs, fails), ref = failRef)
        if (fails > 0) log("voice", VoiceFail.SWITCH, "sys", VoiceFail.switchValue(screen, fails))
        fails
    }

    fun log(kind: String, name: String, source: String = "tap", value: String? = null, ref: String? = null) {
        synchronized(lock) {
            if (kind !in KINDS) return
            // Failures are counted before the gate check, so they are still counted when the gate
            // refuses recording.
            val fail = VoiceFail.isFail(kind, name, value)
            if (fail) voiceFails++
            if (!gate()) return
            val t = now()
            // A gap over 30 minutes restarts the session, which also resets seq to 0.
            if (lastAt != 0L && t - lastAt > SESSION_GAP_MS) startSession()
            lastAt = t
            val clean = cleanName(name)
            // A value that does not match VALUE is dropped to null rather than rejecting the whole
            // event.
            val v = value?.takeIf { it.matches(VALUE) }
            // The caller's ref wins if valid; otherwise, for button kinds, the button lookup is
            // tried, and exceptions or bad results give null.
            val cause = (ref?.takeIf { it.matches(REF) })
                ?: (if (kind in ButtonIds.KINDS) runCatching { button(kind, clean, v) }.getOrNull()?.takeIf { it.matches(REF) } else null)
            if (cause != null && (fail || (kind == "tap" && clean == VoiceFail.BLOCK))) lastFailRef = cause
            // When byVoice is set, "tap" sources are rewritten to "voice"; unknown sources become
            // "sys".
            val event = LogEvent(
                seq = seq++, ts = t, kind = kind, name = clean,
                source = if (byVoice && source == "tap") "voice" else source.takeIf { it in SOURCES } ?: "sys",
                value = v,
                ref = cause,
            )
            queue.addLast(QueuedEvent(session, event))
            while (queue.size > MAX_QUEUE) queue.removeFirst()
            persist()
        }
    }

    fun clear() = synchronized(lock) {
        queue.clear()
        lateWhy = null
        screen = null
        startSession()
        persist()
    }

    fun snapshot(): List<QueuedEvent> = synchronized(lock) { queue.toList() }

    // Events older than a year are discarded, and duplicates are detected by (session, seq); the
    // survivors are placed ahead of current events. Returns only the count dropped for age, e.g.
    // 10 events with 3 too old gives 3.
    fun restore(events: List<QueuedEvent>): Int = synchronized(lock) {
        val seen = queue.map { it.session to it.e.seq }.toMutableSet()
        val t = now()
        val fresh = events.filter { t - it.e.ts < RESTORE_MAX_AGE_MS }
        val back = fresh.filter { ok(it) && (it.session to it.e.seq) !in seen }
        if (back.isNotEmpty()) {
            queue = ArrayDeque((back + queue).takeLast(MAX_QUEUE))
            lateWhy = WHY_ENTRY_ENDED
            persist()
        }
        events.size - fresh.size
    }

    fun holdWhy(why: String) = synchronized(lock) {
        if (lateWhy == null && queue.isNotEmpty()) lateWhy = cleanName(why)
    }

    fun late(why: String, lateMs: Long, ref: String? = null) = log("late", why, "sys", lateValue(lateMs), ref)

    fun tap(name: String, value: String? = null) = log("tap", name, "tap", value)

    fun voice(name: String, value: String? = null) = log("voice", name, "voice", value)

    // Re-entering the current screen is ignored; otherwise the previous screen's leave event
    // carries its dwell time. Nested log calls re-enter lock, which the JVM monitor allows.
    fun screen(name: String) {
        synchronized(lock) {
            val clean = cleanName(name)
            if (screen == clean) return
            screen?.let { log("screen_leave", it, "sys", dwell(now() - screenAt)) }
            screen = clean
            screenAt = now()
            log("screen_enter", clean, "sys")
        }
    }

    fun background() = synchronized(lock) {
        screen?.let { log("screen_leave", it, "sys", dwell(now() - screenAt)) }
        log("bg", "app", "sys")
    }

    fun foreground() = synchronized(lock) {
        log("fg", "app", "sys")
        screen?.let { screenAt = now(); log("screen_enter", it, "sys") }
    }

    fun flush(send: (EventBatchReq) -> SendOutcome): Int = flushOne(false, send)

    private fun flushOne(force: Boolean, send: (EventBatchReq) -> SendOutcome): Int = synchronized(sending) {
        // peek — events leave the queue only once send answers something other than KEEP
        if (paused && !force) {
            synchronized(lock) { if (lateWhy == null && queue.isNotEmpty()) lateWhy = WHY_STANDBY }
            return@synchronized 0
        }
        val batch = synchronized(lock) {
            // A batch holds only consecutive events from the head's session, at most BATCH,
            // because a request carries a single session_id.
            val head = queue.firstOrNull() ?: return 0
            queue.takeWhile { it.session == head.session }.take(BATCH)
        }
        val sentSession = batch.first().session
        // Exceptions from send count as KEEP, so the batch stays queued.
        val result = runCatching {
            send(EventBatchReq(events = batch.map { it.e }, session_id = sentSession))
        }.getOrDefault(SendOutcome.KEEP)
        // on DROP, resend without the newer kinds, one tier at a time
        val outcome = if (result != SendOutcome.DROP) result else {
            // Tiers accumulate: each step also strips every earlier tier's kinds, and a tier is
            // tried only if the batch contains its kinds. If nothing is left, or every retry still
            // answers DROP, DROP stands.
            val seen = mutableSetOf<String>()
            var found = result
            for (tier in LATER_KINDS) {
                seen += tier
                if (batch.any { it.e.kind in tier }) {
                    val known = batch.filter { it.e.kind !in seen }
                    if (known.isEmpty()) break
                    val r = runCatching {
                        send(EventBatchReq(events = known.map { it.e }, session_id = known.first().session))
                    }.getOrDefault(SendOutcome.KEEP)
                    if (r != SendOutcome.DROP) {
                        found = r
                        break
                    }
                }
            }
            found
        }
        if (outcome == SendOutcome.KEEP) return 0
        synchronized(lock) {
            val done = batch.toSet()
            // The whole batch is removed, including events left out of a retry, by membership
            // rather than position, since the queue may have changed during send.
            queue = ArrayDeque(queue.filterNot { it in done })
            val t = now()
            val age = t - batch.minOf { it.e.ts }
            // An upload whose oldest event was 45,000 ms old adds a "late" event with value "d45".
            if (outcome == SendOutcome.OK && age > LATE_MS && batch.none { it.e.kind == "late" }) {
                queue.addLast(QueuedEvent(session, LogEvent(seq = seq++, ts = now(), kind = "late", name = lateWhy ?: WHY_OTHER, source = "sys", value = lateValue(age))))
            }
            // The reason is cleared once only "late" events remain, which includes an empty queue.
            if (queue.all { it.e.kind == "late" }) lateWhy = null
            persist()
        }
        batch.size
    }

    fun flushAll(send: (EventBatchReq) -> SendOutcome): Int = flushAll(false, send)

    // At most 11 batches, so up to 2,200 events per call; stops at the first flush that sends
    // nothing.
    fun flushAll(force: Boolean, send: (EventBatchReq) -> SendOutcome): Int {
        var total = 0
        repeat(11) {
            val n = flushOne(force, send)
            if (n == 0) return total
            total += n
        }
        return total
    }

    companion object {
        const val FLUSH_EVERY_MS = 10_000L
        const val BATCH = 200
        const val MAX_QUEUE = 2000
        const val SESSION_GAP_MS = 30 * 60_000L
        const val LATE_MS = 30_000L

        private val SESSION = Regex("^[A-Za-z0-9_-]{8,40}$")
        private val NAME = Regex("^[a-z0-9_]{1,40}$")
        private val VALUE = Regex("^[a-z0-9_.:%-]{1,40}$")
        private val REF = Regex("^[A-Za-z0-9_-]{1,40}$")
        val KINDS = setOf(
            "open", "screen_enter", "screen_leave", "tap", "voice", "error",
            "wake_call", "wake_ok", "wake_fail", "confirm", "feedback", "item_set", "item_at", "edit", "delete", "back",
            "bg", "fg", "standby", "send", "tts", "setup", "item_final", "item_off", "late",
        )

        val NEW_KINDS = setOf("item_off", "late")

        /**
         * Retry order used by flushOne, starting with the newest kinds.
         */
        val LATER_KINDS = listOf(NEW_KINDS, setOf("item_final"), setOf("setup"), setOf("standby", "send", "tts"))
        val SOURCES = setOf("tap", "voice", "sys")
        const val RESTORE_MAX_AGE_MS = 365L * 24 * 3600 * 1000

        const val WHY_APP_OFF = "app_off"
        const val WHY_STANDBY = "standby"
        const val WHY_OTHER = "other"
        const val WHY_ENTRY_ENDED = "entry_ended"
        const val WHY_OFFLINE = "offline"

        /**
         * A negative status is treated as having had no response.
         */
        fun whyOf(status: Int): String = when {
            status < 0 -> WHY_OFFLINE
            status == 401 -> WHY_ENTRY_ENDED
            else -> "http_$status"
        }

        /**
         * 45,999 ms gives "d45"; negatives give "d0", and the value is capped at 366 days in
         * seconds.
         */
        fun lateValue(ms: Long): String = "d${(ms.coerceAtLeast(0) / 1000).coerceAtMost(366L * 24 * 3600)}"

        /**
         * "Main Screen!" becomes "main_screen_"; an empty result becomes "unknown".
         */
        fun cleanName(s: String): String =
            s.lowercase().replace(Regex("[^a-z0-9_]"), "_").take(40).ifEmpty { "unknown" }

        /**
         * 12,345 ms gives 123 tenths, which is "d12.3".
         */
        fun dwell(ms: Long): String = "d${ms.coerceAtLeast(0) / 100 / 10.0}"

        /**
         * 400 asks for the tiered retry, while 403, 413 and 415 discard the batch outright.
         */
        fun classify(status: Int): SendOutcome = when (status) {
            in 200..299 -> SendOutcome.OK
            400 -> SendOutcome.DROP
            403, 413, 415 -> SendOutcome.DROP_FINAL
            else -> SendOutcome.KEEP
        }
    }
}
