/*
 * Logs two usage marks, then routes either to the role step or straight into the visit.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

internal class AfterJoin(
    private val graph: Graph,
    private val startVisit: suspend () -> Unit,
    private val stepState: MutableState<Step>,
) {
    suspend operator fun invoke() {
        graph.usage("F1")
        graph.usage("F18")
        if (graph.needsRole) stepState.value = Step.Role else startVisit()
    }
}
