package app.welrerex

/** Record the F19 usage event. */
private fun logUsage(graph: Graph) {
    // Only the fixed key F19 is passed; no other data.
    graph.usage("F19")
}
