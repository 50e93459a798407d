/*
 * Runs rebindVisit through the supplied io runner instead of directly, so the caller's io decides
 * where it executes.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.VisitMemo

internal suspend fun rebindVisitInBackground(
    io: suspend (suspend () -> Unit) -> Unit,
    graph: Graph,
    vid: String,
    memos: MutableState<List<VisitMemo>>,
    step: MutableState<Step>,
) = io { rebindVisit(graph, vid, memos, step) }
