package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.listen.ListenService
import app.welrerex.record.Gate
import app.welrerex.record.TestGate
import app.welrerex.record.TestStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes the test status and re-gates the caregiver. A fresh status is
 * saved and shown; a failed probe keeps the current one. When the gate
 * is OK with a caregiver token on the Room step, runs the role setup
 * or starts the visit.
 */
internal suspend fun RecordActivity.checkGate(
    graph: Graph,
    io: suspend (suspend () -> Unit) -> Unit,
    status: MutableState<TestStatus?>,
    step: MutableState<Step>,
    startVisit: suspend () -> Unit
) {
    if (withContext(Dispatchers.IO) { sweepExpiredOnIo(graph) }) ListenService.stop(this)
    // On a failed probe, status stays unchanged and the gate below decides on the last known
    // value.
    val fresh = withContext(Dispatchers.IO) { fetchFreshStatus(graph) }
    if (fresh != null) {
        graph.saveTestStatus(fresh)
        status.value = fresh
        withContext(Dispatchers.IO) { flushUsageNow(graph) }
    }
    // Update and Ended replace whatever step is showing, with or without a caregiver token.
    when (TestGate.decide(1, status.value)) {
        Gate.UPDATE_REQUIRED -> step.value = Step.Update
        Gate.TEST_ENDED -> step.value = Step.Ended
        Gate.OK -> {
            if (graph.caregiverToken == null) return
            // Auto-advance happens only from the Room step, so other steps are never overridden.
            if (step.value !is Step.Room) return
            if (graph.needsRole) step.value = Step.Role else io { startVisit() }
        }
    }
}
