package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ChoiceState
import app.welrerex.draft.LastPage
import app.welrerex.draft.WorkSpan
import app.welrerex.record.StatusChange
import app.welrerex.record.UsageLog
import kotlinx.coroutines.CoroutineScope

// Runs the send work on the io runner, handing it the launching scope.
suspend fun CoroutineScope.sendBlock(
    io: suspend (suspend () -> Unit) -> Unit,
    graph: Graph,
    step: Step,
    activity: RecordActivity,
    log: UsageLog,
    source: String,
    book: ChoiceBook,
    workNow: () -> WorkSpan,
    flushNow: () -> Unit,
    editsState: MutableState<Map<String, String>>,
    flagState: MutableState<StatusChange?>,
    valsState: MutableState<Map<String, Map<String, String>>>,
    flagOtherState: MutableState<String>,
    lastRecordIdState: MutableState<String>,
    choiceState: MutableState<ChoiceState?>,
    lastAskState: MutableState<LastPage.Ask?>,
    feedbackDueState: MutableState<Boolean>,
    feedbackErrorState: MutableState<String?>,
    pendingState: MutableState<Int>,
    heldState: MutableState<Int>,
    queuedHereState: MutableState<Boolean>,
    sentState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) { io { sendConfirmedRecord(graph, step, activity, log, source, book, workNow, this, flushNow,
                  editsState, flagState, valsState, flagOtherState, lastRecordIdState,
                  choiceState, lastAskState, feedbackDueState, feedbackErrorState,
                  pendingState, heldState, queuedHereState, sentState, errorState) } }
