package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.listen.ListenService
import app.welrerex.record.RoomInfo

/** If the room expired, stop the listen service, clear the room state and
 *  go back to the Room step. */
internal suspend fun RecordActivity.resetIfExpired(
    graph: Graph,
    roomInfo: MutableState<RoomInfo?>,
    feedbackDue: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    error: MutableState<String?>,
    setupRev: MutableState<Int>,
    step: MutableState<Step>,
) {
    // When nothing expired, the service and all state are left untouched.
    if (!sweepExpiredOnIo(graph)) return
    ListenService.stop(this)
    roomInfo.value = null
    feedbackDue.value = false
    sent.value = false
    error.value = null
    // Incremented, so its value always differs from its value before the reset.
    setupRev.value++
    step.value = Step.Room()
}
