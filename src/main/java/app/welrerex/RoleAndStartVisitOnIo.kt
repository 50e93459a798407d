/*
 * Runs roleAndStartVisit, including startVisit, inside the io wrapper's context.
 */
package app.welrerex

internal suspend fun roleAndStartVisitOnIo(
    io: suspend (suspend () -> Unit) -> Unit,
    role: String,
    graph: Graph,
    startVisit: suspend () -> Unit,
) {
    io { roleAndStartVisit(graph, startVisit, role) }
}
