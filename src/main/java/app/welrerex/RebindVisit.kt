/*
 * Rebinds setup for visit vid with its pending elder, reloads that visit's memos, then shows that
 * visit.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.VisitMemo

internal suspend fun rebindVisit(
    graph: Graph,
    vid: String,
    memos: MutableState<List<VisitMemo>>,
    step: MutableState<Step>,
) {
    graph.setupStore.rebind(vid, graph.pendingElder(vid))
    memos.value = graph.recordStore.list(vid)
    step.value = Step.Visit(vid)
}
