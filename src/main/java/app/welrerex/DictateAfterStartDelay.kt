package app.welrerex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.welrerex.listen.ListenUi
import app.welrerex.record.UsageLog
import app.welrerex.recorder.core.ListenState
import kotlinx.coroutines.delay

internal class DictateAfterStartDelay(
    private val log: UsageLog,
    private val dictate: () -> Unit,
    private val dictateAfterStart: MutableState<Boolean>,
    private val listenUi: State<ListenUi>,
) {
    // 시작 직후 받아쓰기 요청: 수집이 꺼져 있으면 5초 기다린 뒤 요청을
    // 해제하고, 켜져 있으면 요청을 해제하고 바로 받아쓰기를 시작한다.
    suspend fun run() {
        if (dictateAfterStart.value) {
            if (listenUi.value.state == ListenState.OFF) {
                // The request stays set while waiting and is then dropped without dictating.
                delay(5000)
                dictateAfterStart.value = false
            } else {
                // Cleared before dictate(), so a later run won't dictate again.
                dictateAfterStart.value = false
                log.tap("visit_mic")
                dictate()
            }
        }
    }
}
