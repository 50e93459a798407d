package app.welrerex.recorder.core

/**
 * The readiness timeout constant and the open-with-retry helper that maps
 * attempts to a [ReadyOutcome].
 */
object ReadyRetry {
    /** Readiness timeout for a recognizer open, ms. */
    const val READY_TIMEOUT_MS = 3_000L

    /** Total opens before giving up. */
    const val MAX_OPENS = 2

    /**
     * Try to bring the recognizer online, retrying until [maxOpens] opens have
     * been made (at least one).
     *
     * @param tryOpen is given the 1-based attempt number and returns whether the
     *   open succeeded.
     * @return the outcome plus how many opens it took.
     */
    suspend fun open(
        maxOpens: Int = MAX_OPENS,
        tryOpen: suspend (attempt: Int) -> Boolean,
    ): Pair<ReadyOutcome, Int> {
        // A maxOpens of zero or below still makes one open, so the attempt count is never zero.
        val limit = maxOpens.coerceAtLeast(1)
        for (attempt in 1..limit) {
            if (tryOpen(attempt)) {
                // First try gets a bare READY; a success after a failed open
                // reports as a recovery.
                return (if (attempt == 1) ReadyOutcome.READY else ReadyOutcome.READY_AFTER_RETRY) to attempt
            }
        }
        // Every open failed, so the clamped limit is reported, for example 2 with the default
        // MAX_OPENS.
        return ReadyOutcome.GAVE_UP to limit
    }
}
