package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.sync.ConfirmWorker

internal class EnterCodeStep(
    private val graph: Graph,
    private val code: String,
    private val activity: RecordActivity,
    private val startVisit: suspend () -> Unit,
    private val stepState: MutableState<Step>,
) {
    /**
     * If recordApi.enter throws, it throws before anything on graph has been set.
     */
    suspend fun enter() {
        val e = graph.recordApi.enter(code)
        graph.setCaregiverToken(e.token, e.expires_at)
        graph.setCaregiverId(e.caregiver_id)
        graph.enteredAs(e.caregiver_id)
        // A carried offline send is confirmed once the caregiver is entered again.
        if (graph.restoreCarry(e.caregiver_id).first > 0) ConfirmWorker.enqueue(activity)
        graph.room = "" // nursing room is per visit
        graph.isTester = false // tester is asked fresh per visit
        // When a role is still needed the visit waits on the Role step; otherwise it starts here,
        // after room and tester are reset.
        if (graph.needsRole) stepState.value = Step.Role else startVisit()
    }
}
