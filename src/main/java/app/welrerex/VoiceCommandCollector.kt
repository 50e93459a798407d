/*
 * Handles each spoken command on the journal step. Every command is logged first, and scroll
 * commands go only to the scroll flow. The rest go through SendFlow.journal, whose new ask state
 * is stored, and a GoReview result moves the journal on to review.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.draft.VoiceCommand
import app.welrerex.record.AskState
import app.welrerex.record.SendFlow
import app.welrerex.record.UsageLog

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

internal class VoiceCommandCollector(
    private val log: UsageLog,
    private val scrollSaid: MutableSharedFlow<Boolean>,
    private val askNow: () -> AskState,
    private val clock: () -> Long,
    private val valuesOk: () -> Boolean,
    private val toReview: (Step.Journal, Boolean, Boolean) -> Unit,
    private val step: Step,
    private val flagOk: () -> Boolean,
    private val askState: MutableState<AskState>,
) : FlowCollector<VoiceCommand> {
    override suspend fun emit(cmd: VoiceCommand) {
        log.log("voice", VoiceCommand.logName(cmd), "voice")
        if (cmd is VoiceCommand.Scroll) {
            scrollSaid.tryEmit(cmd.down)
            return
        }
        val (ns, st) = SendFlow.journal(askNow(), cmd, clock(), valuesOk())
        askState.value = ns
        if (st == SendFlow.Step.GoReview) {
            log.voice("ask_yes", "confirm")
            // The cast relies on this collector being built for a Step.Journal; any other step
            // throws a ClassCastException here.
            toReview(step as Step.Journal, true, flagOk())
        }
    }
}
