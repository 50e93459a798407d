package app.welrerex.recorder.core

/** Recognizer extras derived from the recording. */
object RecognizerExtras {
    /** Default upper bound for [minLengthMs], ms. */
    const val MIN_LENGTH_CAP_MS = 300_000

    /** Clamps [maxMs] into 1..[capMs], treating a cap below 1 as 1. */
    fun minLengthMs(maxMs: Long, capMs: Int = MIN_LENGTH_CAP_MS): Int =
        maxMs.coerceIn(1L, capMs.coerceAtLeast(1).toLong()).toInt()
}
