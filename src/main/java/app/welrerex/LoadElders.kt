package app.welrerex

import app.welrerex.record.RecordFlow
import app.welrerex.sync.ConfirmWorker

internal class LoadElders(
    private val flow: RecordFlow,
    private val activity: RecordActivity,
) {
    /**
     * Releases held drafts (enqueuing confirm work if any were released)
     * and loads the elders together with the open reviews.
     */
    suspend operator fun invoke(): Step.Elders {
        // Confirm work is enqueued only when at least one draft was released.
        if (flow.releaseHeld() > 0) ConfirmWorker.enqueue(activity)
        // Unlike the reviews, a failure loading elders reaches the caller.
        val elders = flow.elders()
        // A failure here only leaves the reviews empty; the elders still load.
        val openReviews = runCatching { flow.openReviews() }.getOrDefault(emptyList())
        return Step.Elders(elders, openReviews)
    }
}
