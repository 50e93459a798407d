/*
 * Handles each spoken command on the confirm screen. Every command is logged and scroll commands
 * are forwarded first; once sent or while busy, nothing else happens. VoiceGate then lets an open
 * other-text ask take the command. The remaining commands can go back, set the status flag or ask
 * for its free text, and finally run SendFlow.review, which either sends or reports what is
 * missing.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.welrerex.draft.OtherAskRule
import app.welrerex.draft.VoiceCommand
import app.welrerex.draft.VoiceGate
import app.welrerex.record.AskState
import app.welrerex.record.SendFlow
import app.welrerex.record.StatusChange
import app.welrerex.record.UsageLog
import app.welrerex.ui.OtherAskState
import app.welrerex.ui.OtherSay
import app.welrerex.ui.STATUS_OTHER_MAX

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

internal class VoiceReviewCollector(
    private val log: UsageLog,
    private val scrollSaid: MutableSharedFlow<Boolean>,
    private val otherBox: OtherAskState,
    private val otherYes: () -> Unit,
    private val otherRetry: () -> Unit,
    private val step: Step,
    private val otherSay: OtherSay?,
    private val sayOther: (String, String, (String) -> Unit) -> Unit,
    private val askNow: () -> AskState,
    private val clock: () -> Long,
    private val activity: RecordActivity,
    private val flagOk: () -> Boolean,
    private val sentState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val askState: MutableState<AskState>,
    private val stepState: MutableState<Step>,
    private val flagState: MutableState<StatusChange?>,
    private val flagOtherState: MutableState<String>,
    private val readyNowState: State<() -> Boolean>,
    private val sendNowState: State<(String) -> Unit>,
) : FlowCollector<VoiceCommand> {
    override suspend fun emit(cmd: VoiceCommand) {
        // Every spoken command is logged, also the ones dropped below;
        // status commands also carry which status.
        val s = VoiceCommand.logName(cmd)
        // This is null for non-status commands, so the log gets no status value for them.
        val status = cmd as? VoiceCommand.Status
        log.log("voice", s, "voice", status?.change?.flag?.wire)
        if (cmd is VoiceCommand.Scroll) {
            scrollSaid.tryEmit(cmd.down)
            return
        }
        // After a send, or while one is in flight, every non-scroll command is dropped here, so a
        // repeated yes never reaches SendFlow again.
        if (sentState.value || busyState.value) return
        // The gate sees whether an other-text ask is open; YES and RETRY answer it, HOLD swallows
        // the command, and only PASS continues below.
        when (VoiceGate.first(otherBox.ask != null, cmd)) {
            VoiceGate.First.YES -> {
                otherYes()
                return
            }
            VoiceGate.First.RETRY -> {
                otherRetry()
                return
            }
            VoiceGate.First.HOLD -> return
            VoiceGate.First.PASS -> Unit
        }
        // Back/edit leaves the confirm screen for the step it came from.
        if ((cmd == VoiceCommand.Edit || cmd == VoiceCommand.Back) && (step as Step.Confirm).back != null) {
            log.log("edit", "confirm_edit", "voice")
            errorState.value = null
            askState.value = AskState()
            // The cast in the check above already showed that step is a Step.Confirm with a
            // non-null back, so the smart cast and the !! hold here.
            stepState.value = step.back!!
            return
        }
        if (cmd is VoiceCommand.Status) {
            // Setting a status clears any earlier missing-value error, and the NotReady branch
            // below does not set it again for status commands.
            flagState.value = cmd.change
            errorState.value = null
        }
        // Ask for the flag's free-text words when the rule calls for it; kept to 300 chars.
        if (OtherAskRule.flagOtherSay(cmd, otherSay != null, flagOtherState.value)) {
            sayOther("flag_other", "text") { given -> flagOtherState.value = given.take(STATUS_OTHER_MAX) }
        }
        // Readiness is read through the current readyNowState value for each command, so the
        // latest callback decides whether review may send.
        val (ns, st) = SendFlow.review(askNow(), cmd, clock(), readyNowState.value())
        askState.value = ns
        if (st == SendFlow.Step.Send) {
            // The "voice" argument marks that this send was started by a spoken command.
            sendNowState.value("voice")
        } else if (st == SendFlow.Step.NotReady) {
            // Show which is missing: a value or the change flag.
            if (cmd !is VoiceCommand.Status)
                errorState.value =
                    activity.getString(
                        if (flagOk()) R.string.confirm_missing
                        else R.string.block_change_flag_required)
        }
    }
}
