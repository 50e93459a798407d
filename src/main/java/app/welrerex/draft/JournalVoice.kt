/*
 * Picks per key, the current step, and an optional undo snapshot.
 */
package app.welrerex.draft

data class JournalVoice(
    val picked: Map<String, Picked>,
    val step: Int,
    val undo: Map<String, Picked>? = null,
)
