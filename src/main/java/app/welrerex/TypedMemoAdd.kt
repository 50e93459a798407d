/*
 * Saves typed text as a memo tagged "typed", then reloads the visit's memos so state includes it.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.VisitMemo

internal suspend fun typedMemoAdd(
    graph: Graph,
    step: Step.Visit,
    t: String,
    memos: MutableState<List<VisitMemo>>,
) {
    // `!!` throws if recordFlow is null.
    graph.recordFlow!!.addMemo(step.visitId, t, "typed")
    memos.value = graph.recordStore.list(step.visitId)
}
