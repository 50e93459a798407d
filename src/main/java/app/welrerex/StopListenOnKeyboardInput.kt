package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.listen.ListenService

// 키보드 입력 모드로 바뀌면 실행 중 서비스(마이크)를 멈춘다.
internal class StopListenOnKeyboardInput(
    private val activity: RecordActivity,
    private val inputMode: MutableState<String>,
) {
    suspend fun run() {
        // Only an exact string match stops the service; other modes leave it running.
        if (inputMode.value == "input.keyboard") {
            ListenService.stop(activity)
        }
    }
}
