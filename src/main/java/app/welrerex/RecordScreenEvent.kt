package app.welrerex

/** Records that a navigation step was reached. */
internal fun recordScreenEvent(graph: Graph, name: String) = graph.event("screen", name)
