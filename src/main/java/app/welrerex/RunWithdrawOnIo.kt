package app.welrerex

/** Run the withdrawal through the io runner. */
suspend fun runWithdrawOnIo(io: suspend (suspend () -> Unit) -> Unit, graph: Graph, startVisit: suspend () -> Unit) {
    // The whole withdrawal runs inside one io call, so its steps keep their order.
    io { withdrawAndStartVisit(graph, startVisit) }
}
