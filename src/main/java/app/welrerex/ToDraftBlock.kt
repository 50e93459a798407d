package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ChoiceState
import app.welrerex.record.AskState
import app.welrerex.record.StatusChange
import kotlinx.coroutines.CoroutineScope

// Loads the visit's draft on the io runner, handing it the launching scope.
suspend fun CoroutineScope.toDraftBlock(
    io: suspend (suspend () -> Unit) -> Unit,
    graph: Graph,
    step: Step,
    book: ChoiceBook,
    editsState: MutableState<Map<String, String>>,
    valsState: MutableState<Map<String, Map<String, String>>>,
    choiceState: MutableState<ChoiceState?>,
    flagState: MutableState<StatusChange?>,
    flagOtherState: MutableState<String>,
    sentState: MutableState<Boolean>,
    askState: MutableState<AskState>,
    stepState: MutableState<Step>,
) { io { loadDraft(graph, step, book, editsState, valsState, choiceState,
                  flagState, flagOtherState, sentState, askState, stepState) } }
