package app.welrerex

/**
 * Allocate the next round number for this caregiver.
 */
internal class NextRound(private val graph: Graph) {
    /**
     * The round is keyed to the caregiverId held when this is called.
     */
    suspend operator fun invoke(): Int = graph.rounds.next(graph.caregiverId)
}
