package app.welrerex.recorder.core

import kotlinx.serialization.Serializable

// Persisted visit state.
@Serializable
data class VisitSnapshot(
    val visitId: String,
    val startedAtMs: Long,
    /** Time at which the snapshot was taken. */
    val takenAtMs: Long,
    /** Memo sequence numbers captured so far. */
    val memoSeqs: List<Int>,
    val state: VisitState,
)
