package app.welrerex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records the review usage keys off the main thread; the last key
 * depends on the choice.
 */
internal suspend fun toReviewUsage(graph: Graph, choice: Boolean) {
    withContext(Dispatchers.IO) {
        graph.usage("F7")
        graph.usage("F8")
        // "F22" when the choice is true, otherwise "F24".
        graph.usage("F22".takeIf { choice } ?: "F24")
    }
}
