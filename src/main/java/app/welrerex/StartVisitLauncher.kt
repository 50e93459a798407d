/*
 * Wraps StartVisitBlock and hands it to the injected io runner, which decides where and how the
 * block runs.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.VisitMemo

// 방문 시작 블록을 io 실행기 위에서 돌린다.
internal class StartVisitLauncher(
    private val io: suspend (suspend () -> Unit) -> Unit,
    private val graph: Graph,
    private val remoteId: String,
    private val activity: RecordActivity,
    private val memos: MutableState<List<VisitMemo>>,
    private val step: MutableState<Step>,
) {
    suspend fun run() {
        // A new block is built on each call.
        io(StartVisitBlock(graph, remoteId, activity, memos, step))
    }
}
