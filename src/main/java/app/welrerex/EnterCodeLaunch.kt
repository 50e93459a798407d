/*
 * Holds what entering a caregiver code needs; invoking it builds a fresh EnterCodeStep and hands
 * its enter method to the supplied io runner, which decides how it runs.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class EnterCodeLaunch(
    private val io: suspend (suspend () -> Unit) -> Unit,
    private val graph: Graph,
    private val code: String,
    private val activity: RecordActivity,
    private val startVisit: suspend () -> Unit,
    private val stepState: MutableState<Step>,
) {
    suspend operator fun invoke(scope: CoroutineScope) = io(
        EnterCodeStep(graph, code, activity, startVisit, stepState)::enter
    )
}
