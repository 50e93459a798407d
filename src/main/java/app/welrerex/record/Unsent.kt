package app.welrerex.record

/**
 * Henüz gönderilemeyen kayıtlar.
 *
 * Üç kuyruk:
 * - [confirms]: bekleyen onaylar.
 * - [feedback]: geri bildirim istekleri.
 * - [events]: kuyruktaki olaylar.
 */
data class Unsent(
    val confirms: List<KeptConfirm> = emptyList(),
    val feedback: List<FeedbackReq> = emptyList(),
    val events: List<QueuedEvent> = emptyList(),
    val feedbackAt: Map<String, Long> = emptyMap(),
) {
    /**
     * Counts items across the three lists only; feedbackAt entries are not included.
     */
    val size: Int get() = confirms.size + feedback.size + events.size
}
