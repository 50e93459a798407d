package app.welrerex.recorder.core

/** Events emitted by the recorder. */
sealed interface RecorderEvent {
    /** A visit snapshot was taken. */
    data class SnapshotTaken(val snapshot: VisitSnapshot) : RecorderEvent

    /** A memo was saved. */
    data class Saved(val memo: Memo) : RecorderEvent

    /** A save was deferred; carries the utterance's [seq] and how many saves are
     *  still [pending]. */
    data class SaveDeferred(val seq: Int, val pending: Int) : RecorderEvent

    /** The visit was finalized for review. */
    data class FinalReview(val visitId: String, val memoCount: Int, val reason: EndReason) : RecorderEvent
}
