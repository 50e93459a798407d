package app.welrerex.record

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.absoluteValue

/**
 * Die Serveruhr: Das "jetzt" der App ist `Handyuhr + Skew`, und der Skew kommt aus dem
 * `Date`-Header der Server-Antworten ([observe]).
 */
object ServerClock {
    /**
     * Unter dieser Abweichung gilt die Handyuhr als richtig, der Skew bleibt null; ebenso
     * ändern kleinere Schwankungen um einen bestehenden Skew ihn nicht.
     */
    const val JITTER_MS: Long = 30_000L

    /** Zehn Jahre: Was größer ist, ist kaputt, nicht verstellt. */
    const val MAX_SKEW_MS: Long = 315_360_000_000L

    /** Serveruhr minus Handyuhr, in Millisekunden. */
    @Volatile
    var skewMs: Long = 0L
        /**
         * Only restore, observe and reset change it.
         */
        private set

    /** Meldet einen neuen Skew. Anfangs und nach [reset] ein no-op. */
    @Volatile
    var onChange: (offsetMs: Long) -> Unit = {}

    /** Die Handyuhr, austauschbar. */
    var deviceNowMs: () -> Long = System::currentTimeMillis

    /** "Jetzt", auf der Servertaktung. */
    fun nowMs(): Long = deviceNowMs() + skewMs

    /** Dasselbe "jetzt" als Zeitstempel. */
    fun now(): Instant = Instant.ofEpochMilli(nowMs())

    /** Rechnet einen Zeitpunkt der Handyuhr auf die Serveruhr um. */
    fun fix(deviceMs: Long): Long = skewMs + deviceMs

    /** Dasselbe für einen Zeitstempel. */
    fun fix(deviceAt: Instant): Instant = deviceAt.plusMillis(skewMs)

    /** Stellt einen gespeicherten Skew wieder her; was über [MAX_SKEW_MS] liegt, wird zu null. */
    fun restore(saved: Long) {
        // No jitter rounding and no onChange here. A saved 5 000 comes back as 5 000, though
        // observe would make it 0.
        skewMs = if (saved.absoluteValue <= MAX_SKEW_MS) saved else 0L
    }

    /**
     * Liest das `Date` einer Server-Antwort mit. Liefert, ob sich der Skew dadurch geändert hat.
     */
    fun observe(dateHeader: String?, deviceAtMs: Long = deviceNowMs()): Boolean {
        // A missing or unreadable header leaves the skew as it was.
        val serverMs = parse(dateHeader) ?: return false
        val measured = serverMs - deviceAtMs
        // Not clamped: the old skew stays.
        if (measured.absoluteValue > MAX_SKEW_MS) return false
        // E.g. measured 20 000 gives 0, so the device clock counts as right. 45 000 is kept as is.
        val new = if (measured.absoluteValue < JITTER_MS) 0L else measured
        // Dieselbe Schwelle gegen den bisherigen Skew: kleine Schwankungen ändern ihn nicht.
        if (new == skewMs) return false
        // E.g. skew 60 000 with a new 75 000 is ignored. A change to or from 0 always applies.
        if (new != 0L && skewMs != 0L && (new - skewMs).absoluteValue < JITTER_MS) return false
        skewMs = new
        // Runs on the caller's thread after skewMs is set, so the listener sees the new value.
        onChange(new)
        return true
    }

    /** `Date` nach RFC 1123; null, wenn er fehlt oder nicht lesbar ist. */
    fun parse(h: String?): Long? {
        if (h == null) return null
        return runCatching {
            // Surrounding whitespace is trimmed. Any parse failure becomes null instead of
            // throwing.
            ZonedDateTime.parse(h.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
    }

    /** Setzt Skew, Zuhörer und Handyuhr zurück. */
    fun reset() {
        skewMs = 0L
        // Otherwise a listener from before the reset would still hear later changes.
        onChange = {}
        deviceNowMs = System::currentTimeMillis
    }
}
