package app.welrerex

/** Runs [flushFeedback] inside the launched coroutine. */
internal suspend fun flushFeedbackBlock(flushFeedback: suspend () -> Unit) {
    // Any exception from flushFeedback propagates to the launching coroutine.
    flushFeedback()
}
