package app.welrerex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.MutableSharedFlow

internal class DraftSaidCollectionBlock(
    private val draftSaid: MutableSharedFlow<String>,
    private val step: Step,
    private val toDraft: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    // 이 방문에 대한 draftSaid 신호가 오면 draft 화면으로 간다.
    // busy면 무동작.
    suspend fun run() {
        // Collecting a shared flow never completes, so this suspends until its coroutine is
        // cancelled.
        draftSaid.collect(DraftSaidCollector(step, toDraft, busy))
    }
}
