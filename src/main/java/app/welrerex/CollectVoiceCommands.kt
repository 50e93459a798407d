/*
 * Consumes voice commands, logs each by class name, and acts only on Yes, either answering a
 * pending other-ask or sending the record; Retry and other commands change no state.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.welrerex.draft.VoiceCommand
import app.welrerex.record.AskState
import app.welrerex.record.StatusChange
import app.welrerex.record.UsageLog
import app.welrerex.ui.OtherAskState
import app.welrerex.ui.OtherSay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.jvm.internal.Ref

// 음성 명령을 끝없이 받아 현재 화면 상태에 맞게 처리한다.
private suspend fun collectVoiceCommands(
    voiceCmds: MutableSharedFlow<VoiceCommand>,
    log: UsageLog,
    scrollSaid: MutableSharedFlow<Boolean>,
    otherBox: OtherAskState,
    otherYes: () -> Unit,
    otherRetry: () -> Unit,
    step: Step,
    otherSay: OtherSay,
    sayOther: Ref.ObjectRef<(String, String, (String) -> Unit) -> Unit>,
    askNow: () -> AskState,
    clock: () -> Long,
    activity: RecordActivity,
    flagOk: () -> Boolean,
    sentState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    askState: MutableState<AskState>,
    stepState: MutableState<Step>,
    flagState: MutableState<StatusChange>,
    flagOtherState: MutableState<String>,
    readyNowState: State<() -> Boolean>,
    sendNowState: State<(String) -> Unit>,
) {
    // Collecting a shared flow never completes, so this suspends until its coroutine is cancelled.
    voiceCmds.collect { vc ->
        log.log(
            "record",
            "voice",
            vc::class.simpleName ?: "voice"
        )
        when (vc) {
            // Branches are tried top to bottom, so while busy or already sent, a Yes is ignored
            // even if an other-ask is open.
            VoiceCommand.Yes -> when {
                busyState.value || sentState.value -> Unit
                otherBox.ask != null -> otherYes()

                // The ready check and send action are read from State per command, so the current
                // lambdas apply; if not ready, the Yes is dropped.
                readyNowState.value() -> sendNowState.value("record")
            }

            VoiceCommand.Retry -> when {
                busyState.value -> Unit
            }
            else -> Unit
        }
    }
}
