package app.welrerex

/** Runs the start-visit continuation. */
class StartVisitStep(private val startVisit: suspend () -> Unit) {
    /**
     * Suspends until the start-visit continuation returns; its exceptions reach the caller
     * unchanged.
     */
    suspend operator fun invoke() = startVisit()
}
