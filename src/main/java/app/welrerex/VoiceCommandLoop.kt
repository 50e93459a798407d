/*
 * Runs voice handling for the journal step by collecting the shared voice command flow with a
 * VoiceCommandCollector given the same state and callbacks.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.draft.VoiceCommand
import app.welrerex.record.AskState
import app.welrerex.record.UsageLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class VoiceCommandLoop(
    private val voiceCmds: MutableSharedFlow<VoiceCommand>,
    private val log: UsageLog,
    private val scrollSaid: MutableSharedFlow<Boolean>,
    private val askNow: () -> AskState,
    private val clock: () -> Long,
    private val valuesOk: () -> Boolean,
    private val toReview: (Step.Journal, Boolean, Boolean) -> Unit,
    private val step: Step,
    private val flagOk: () -> Boolean,
    private val askState: MutableState<AskState>,
) {
    /**
     * Collecting a SharedFlow never completes normally, hence Nothing; the loop ends only when the
     * coroutine is cancelled or the collector throws.
     */
    suspend operator fun invoke(scope: CoroutineScope): Nothing = voiceCmds.collect(
        VoiceCommandCollector(log, scrollSaid, askNow, clock, valuesOk, toReview, step, flagOk, askState)
    )
}
