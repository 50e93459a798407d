package app.welrerex

import kotlinx.coroutines.CoroutineScope

/** Runs the kinds agreement and the following visit start through the IO launcher. */
class AgreeKindsIoTask(
    private val io: suspend (suspend () -> Unit) -> Unit,
    private val graph: Graph,
    private val kinds: List<String>,
    private val startVisit: suspend () -> Unit,
) {
    /**
     * The whole sequence runs in one io block, so a failed agreement stops the visit start.
     */
    suspend operator fun invoke(scope: CoroutineScope) = io {
        AgreeKindsThenStartVisit(graph, kinds, startVisit)()
    }
}
