/*
 * Suspend block that opens a visit for a remote id, binds it to that id's elder key, flags it
 * pending, then resets memos and switches the screen step.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.draft.ElderKey
import app.welrerex.notice.Notices
import app.welrerex.record.VisitMemo

// 방문을 시작하고, 방문과 대상자 키를 묶어 두고, 보류 알림을 표시한 뒤
// 메모를 비우고 방문 단계로 넘어간다.
internal class StartVisitBlock(
    private val graph: Graph,
    private val remoteId: String,
    private val activity: RecordActivity,
    private val memos: MutableState<List<VisitMemo>>,
    private val step: MutableState<Step>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val vid = graph.recordFlow!!.startVisit(remoteId)
        val key =
            ElderKey.of(graph.room, remoteId)
        graph.setupStore.bindVisit(vid, key)
        graph.setPendingElder(vid, key)
        graph.usage("F3")
        Notices.markPending(activity, vid)
        memos.value = emptyList()
        // Step changes last, so the Visit screen sees the cleared memo list and an already bound
        // visit.
        step.value = Step.Visit(vid)
    }
}
