package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.draft.SetupKeys
import app.welrerex.draft.SetupStage
import app.welrerex.record.Carryover
import app.welrerex.record.ConsentStatus
import app.welrerex.record.PromoFrom
import app.welrerex.record.RecordFlow
import app.welrerex.record.Rounds
import app.welrerex.record.UsageLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks the first step of a visit. It loads the consent status and, when
 * usage logging is allowed, logs the pending notes. It then routes to the
 * consent step, the setup step or the record flow's next step.
 */
internal suspend fun startVisitFlow(
    graph: Graph,
    log: UsageLog,
    flushNow: () -> Unit,
    carried: MutableState<Pair<Int, Long>>,
    setupGate: () -> SetupStage?,
    activity: RecordActivity,
    stepState: MutableState<Step>,
) {
    // Throws if recordFlow is not set yet; this flow needs it in place before it starts.
    val f: RecordFlow = graph.recordFlow!!
    val cst: ConsentStatus = withContext(Dispatchers.IO) { LoadConsent(f)() }
    val needs = cst.needs
    // Both writes run before the usage check below, so consent changes can affect
    // graph.usageAllowed.
    withContext(Dispatchers.IO) { AdoptCaregiver(graph, cst)() }
    withContext(Dispatchers.IO) { MarkConsent(graph, needs)() }
    if (graph.usageAllowed) {
        for ((name, value) in graph.takeCarryNotes()) {
            log.log("error", name, "sys", value)
        }
        graph.promoFrom?.let {
            log.log("setup", "from", "sys", PromoFrom.value(it))
            // Cleared after logging so the same source is reported only once.
            graph.promoFrom = null
        }
        // The round count is logged once.
        if (!graph.roundLogged) {
            val rounds = withContext(Dispatchers.IO) { NextRound(graph)() }
            log.log("setup", "round", "sys", Rounds.value(rounds))
            // The flag is set before flushing, so a later call skips this block even if the flush
            // fails.
            graph.roundLogged = true
            flushNow()
        }
        if (carried.value.first > 0) {
            log.log("error", "carry_restored", "sys", Carryover.countValue(carried.value.first))
            // Reset to zero so the restored count is logged only once.
            carried.value = 0 to 0L
            flushNow()
        }
    }
    // Setup is only consulted once no consent is pending.
    val gate = if (needs.isEmpty()) withContext(Dispatchers.IO) { setupGate() } else null
    val s: String? = SetupKeys.firstRole(gate, graph.role, graph.roles.defaultRole)
    if (s != null) {
        log.log("setup", "first", "sys", s)
    }
    // Pending consent wins over setup and the record flow. The role above is still logged with a
    // null gate.
    if (needs.isNotEmpty()) {
        stepState.value = Step.Consent(needs)
        return
    }
    when (gate) {
        // A wake step wraps setup at the ELDER stage, which runs once the wake step is done.
        SetupStage.WAKE -> stepState.value = Step.Wake(Step.Setup(SetupStage.ELDER, true), true)
        // A null gate here means no setup stage is pending, so the record flow picks the next
        // step.
        null -> stepState.value = withContext(Dispatchers.IO) { LoadElders(f, activity)() }
        else -> stepState.value = Step.Setup(gate, true)
    }
}
