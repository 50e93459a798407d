package app.welrerex

/** Agrees the record kinds on the phone and logs F2, then starts the visit. */
class AgreeKindsThenStartVisit(
    private val graph: Graph,
    private val kinds: List<String>,
    private val startVisit: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        // Throws when recordFlow is null, and then neither F2 nor the visit start runs.
        graph.recordFlow!!.agree(kinds)
        graph.usage("F2")
        startVisit()
    }
}
