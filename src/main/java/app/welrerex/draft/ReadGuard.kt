package app.welrerex.draft

/**
 * Keeps the mic muted while text is being read aloud:
 *
 *  - time: while reading, and for a tail after the reading ends;
 *  - echo: a recognized utterance that matches the text last read is
 *    taken for the reader's own voice.
 */
public class ReadGuard(
    private val tailMs: Long = TAIL_MS,
    private val echoMs: Long = ECHO_MS,
) {
    private var reading = false
    /**
     * Start at Long.MAX_VALUE so muted and echo stay false until the first begin.
     */
    private var startedAt = Long.MAX_VALUE
    private var endedAt = 0L
    private var last = ""

    /** Reading of [text] starts at [now]. */
    @Synchronized
    public fun begin(text: String, now: Long) {
        // A begin during reading keeps the first start time, so back-to-back texts count as one
        // span, while last moves to the newest text.
        if (!reading) startedAt = now
        reading = true
        last = key(text)
    }

    /** Reading is over. */
    @Synchronized
    public fun end(now: Long) {
        reading = false
        // With the 500 ms tail and an end at 1000, t = 1499 is still muted and 1500 is not.
        endedAt = now
    }

    /** Whether the mic is muted at [t]: reading, or within the tail after it. */
    @Synchronized
    public fun muted(t: Long): Boolean = t >= startedAt && (reading || t - endedAt < tailMs)

    /** Whether a recognized utterance is an echo of the text last read,
     *  while reading or within the echo window after it. */
    @Synchronized
    public fun echo(text: String, now: Long): Boolean {
        // Nothing is an echo before any reading or more than echoMs after it ends.
        if (last.isEmpty() || now < startedAt ||
            (!reading && now - endedAt > echoMs)
        ) return false
        val t = key(text)
        // Keys shorter than ECHO_MIN must match exactly, so a short reply is not taken as part of
        // a longer read text.
        return t.isNotEmpty() && (
            t == last || (
                minOf(t.length, last.length) >= ECHO_MIN && (last.contains(t) || t.contains(last))
                )
            )
    }

    /** Whether to throw away this recognized event. */
    public fun drops(text: String, heardMs: Long, nowMs: Long): Boolean =
        muted(heardMs) || muted(nowMs) || echo(text, nowMs)

    public companion object {
        /** Tail after reading during which the mic stays muted, ms. */
        public const val TAIL_MS: Long = 500L

        /** Echo window after reading, ms. */
        public const val ECHO_MS: Long = 4000L

        /** Shortest key matched by containment rather than equality. */
        public const val ECHO_MIN: Int = 3

        /** Normalized text for comparison: letters, digits and '%', lowercased. */
        public fun key(s: String): String =
            VoiceNumbers.normalize(s).filter { it.isLetterOrDigit() || it == '%' }.lowercase()
    }
}
