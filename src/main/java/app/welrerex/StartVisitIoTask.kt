package app.welrerex

import kotlinx.coroutines.CoroutineScope

/** Runs the start-visit step through the IO launcher. */
class StartVisitIoTask(
    private val io: suspend (suspend () -> Unit) -> Unit,
    private val startVisit: suspend () -> Unit,
) {
    /**
     * Whether and where the step runs is left to the io launcher.
     */
    suspend operator fun invoke(scope: CoroutineScope) = io { StartVisitStep(startVisit)() }
}
