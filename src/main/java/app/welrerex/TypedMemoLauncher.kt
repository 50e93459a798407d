/*
 * Wraps typedMemoAdd in a block handed to io, so whether, when and where it runs depends on io.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.VisitMemo

/** 手で打った文を io でメモに追加。 */
suspend fun typedMemoLauncher(
    io: suspend (suspend () -> Unit) -> Unit,
    graph: Graph,
    step: Step.Visit,
    t: String,
    memos: MutableState<List<VisitMemo>>,
) {
    io {
        typedMemoAdd(graph, step, t, memos)
    }
}
