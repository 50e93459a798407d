/*
 * Wraps retypedMemoAdd in a block handed to io, so whether, when and where it runs depends on io.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.VisitMemo

/** 入力し直した文を io でメモに追加。 */
suspend fun retypedMemoLauncher(
    io: suspend (suspend () -> Unit) -> Unit,
    graph: Graph,
    step: Step.Visit,
    q: String,
    memos: MutableState<List<VisitMemo>>,
) {
    io {
        retypedMemoAdd(graph, step, q, memos)
    }
}
