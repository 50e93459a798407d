package app.welrerex.recorder.core

/**
 * Terminal status of bringing the dictation recognizer online with a
 * retry-once policy.
 */
enum class ReadyOutcome {
    /** The first open succeeded. */
    READY,

    /** The first open failed; a later open succeeded. */
    READY_AFTER_RETRY,

    /** Every open failed. */
    GAVE_UP,
}
