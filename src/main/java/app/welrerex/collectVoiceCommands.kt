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
    // A shared flow never completes, so this runs until the caller's coroutine is cancelled.
    // Commands are handled one at a time, in arrival order.
    voiceCmds.collect { vc ->
        log.log(
            "record",
            "voice",
            vc::class.simpleName ?: "voice"
        )
        when (vc) {
            is VoiceCommand.Flag -> {
                // Flags are dropped silently while flagOk() is false.
                if (flagOk()) {
                    // Better.OtherPain maps to Other, the same as Flag.Other.
                    flagState.updateStatus(
                        when (vc) {
                            is VoiceCommand.Flag.Worse -> when (vc) {
                                is VoiceCommand.Flag.Worse.Pain -> app.welrerex.record.StatusChange.PainUp

                                is VoiceCommand.Flag.Worse.Mood -> app.welrerex.record.StatusChange.StatusDown

                                is VoiceCommand.Flag.Worse.DoseSkip -> app.welrerex.record.StatusChange.DoseSkip
                            }
                            is VoiceCommand.Flag.Better -> when (vc) {
                                is VoiceCommand.Flag.Better.OtherPain -> app.welrerex.record.StatusChange.Other

                                is VoiceCommand.Flag.Better.Mood -> app.welrerex.record.StatusChange.StatusBetter

                                is VoiceCommand.Flag.Better.DoseDone -> app.welrerex.record.StatusChange.DoseDone
                            }
                            is VoiceCommand.Flag.Other -> app.welrerex.record.StatusChange.Other
                        }
                    )
                }
            }

            // The branches are checked in order, so only the first match acts. If nothing matches,
            // Yes does nothing.
            VoiceCommand.Yes -> when {
                // While busy or after sending, Yes is ignored.
                busyState.value || sentState.value -> Unit
                otherBox.value != null -> otherYes()

                // A pending error or question is dismissed first. This Yes only clears the error
                // text, so another Yes is needed to move on.
                errorState.value.isNotBlank() || askState.value != null ->
                    errorState.updateScalar("")

                // step is the value passed in, so stepState changes made while collecting are not
                // seen here.
                step is Step.OtherSetup -> when (step) {
                    is Step.OtherSetup.Name ->
                        askState.ask("name") {
                            // The answer is read when the callback runs, not when Yes arrived.
                            otherSay.completeName(askState, stepState, askState.value?.answer)
                        }

                    is Step.OtherSetup.Bday ->
                        askState.ask("bday") {
                            otherSay.completeBday(askState, stepState, askState.value?.answer)
                        }

                    is Step.OtherSetup.Hospital ->
                        askState.ask("hospital") {
                            OtherSetupFlow(::scrollToScribeName).completeHospital(askState, stepState, activity::suspendRename, scrollSaid, askState.value?.answer)
                        }

                    is Step.OtherSetup.Duration ->
                        askState.ask("duration") {
                            OtherSetupFlow(::scrollToScribeName).completeDuration(askState, sayOther, clock(), activity, scrollSaid, askState.value?.answer)
                        }

                    Step.OtherSetup.MedsAsk -> otherSay.continueFromMeds()
                    Step.OtherSetup.NameConfirm -> otherSay.confirmName()
                }

                readyNowState.value() -> sendNowState.value("record")
            }

            // Outside setup, Retry shows TRY_AGAIN once something was sent or a question is open.
            // Otherwise it shows RETRY_SAY.
            VoiceCommand.Retry -> when {
                busyState.value -> Unit
                // An open other box takes the retry. Otherwise the current setup step is asked
                // again.
                step is Step.OtherSetup -> if (otherBox.value != null) otherRetry() else otherSay.re(step)

                else -> sayOther.element(
                    "err",
                    if (sentState.value || askState.value != null) Claims.TRY_AGAIN else Claims.RETRY_SAY,
                    { s -> askState.showWarning(s, stepState) }
                )
            }
        }
    }
}
