package app.welrerex

/** Records an app-open event. */
internal fun recordOpenEvent(graph: Graph) = graph.event("open", "app")
