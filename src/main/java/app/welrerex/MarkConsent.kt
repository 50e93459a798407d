/*
 * Marks consent on the graph, passing true only when needs lacks "first".
 */
package app.welrerex

internal class MarkConsent(
    private val graph: Graph,
    private val needs: List<String>,
) {
    suspend operator fun invoke() {
        graph.markConsent("first" !in needs)
    }
}
