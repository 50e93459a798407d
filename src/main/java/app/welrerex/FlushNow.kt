package app.welrerex

import app.welrerex.sync.ConfirmWorker

// Flushes usage and pending feedback, then queues the caregiver confirmation
// when a caregiver token is present.
internal suspend fun flushNow(graph: Graph, activity: RecordActivity) {
    graph.flushUsage(true)
    // A feedback failure is ignored so the confirmation can still be queued.
    runCatching { graph.flushFeedback() }
    if (graph.caregiverToken != null) ConfirmWorker.enqueue(activity)
}
