/*
 * Fills the shared Compose states for a visit's journal from the record flow's draft and any
 * autosave, and changes the step state last.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ChoiceState
import app.welrerex.draft.polishSafely
import app.welrerex.record.AskState
import app.welrerex.record.StatusChange
import kotlinx.coroutines.CoroutineScope

// Builds the visit's draft, restores the autosaved journal state and
// moves on to the journal step.
suspend fun CoroutineScope.loadDraft(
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
) {
    // The step must be a Step.Visit and recordFlow must be non-null, or this throws before any
    // state changes.
    val d = graph.recordFlow!!.draft((step as Step.Visit).visitId)
    graph.usage("F6")
    // A failed autosave read restores nothing.
    val sv = runCatching {
        // The autosave lookup also gets the number of records stored for this visit.
        graph.journalAutosave.load(step.visitId, graph.recordStore.list(step.visitId).size)
    }.getOrNull()
    editsState.value = sv?.edits ?: emptyMap()
    valsState.value = sv?.vals ?: emptyMap()
    choiceState.value = sv?.choice(book)
    flagState.value = sv?.flag
    flagOtherState.value = sv?.flagOther ?: ""
    // Sent and ask state are reset on every load, even when an autosave is restored.
    sentState.value = false
    askState.value = AskState()
    // Set last, so the journal step appears only after its restored fields are in place.
    stepState.value = Step.Journal(step.visitId,
        polishSafely(graph.aiPolisher, d, graph.banned))
}
