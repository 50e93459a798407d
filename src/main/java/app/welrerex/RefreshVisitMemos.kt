package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.VisitMemo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reloads the visit's memos, reading the store off the main thread.
 */
internal suspend fun refreshVisitMemos(
    step: MutableState<Step>,
    graph: Graph,
    memos: MutableState<List<VisitMemo>>,
) {
    (step.value as? Step.Visit)?.let { v ->
        memos.value = withContext(Dispatchers.IO) { graph.recordStore.list(v.visitId) }
    }
}
