package app.welrerex

import app.welrerex.record.FeedbackResult

// Attempts delivery of the stored feedback; any error yields an empty result.
internal suspend fun flushFeedbackResult(graph: Graph): Map<FeedbackResult, Int> =
    runCatching { graph.flushFeedback() }.getOrElse { emptyMap() }
