/*
 * One queued send; attempts and nextAtMs drive backoff, and state marks holds.
 */
package app.welrerex.record

data class OutboxEntry(
    val recordId: String,
    val visitId: String,
    val body: String,
    val attempts: Int = 0,
    val nextAtMs: Long = 0,
    val state: String = "pending", // pending | held:<code>
)
