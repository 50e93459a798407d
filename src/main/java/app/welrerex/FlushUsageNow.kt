package app.welrerex

// Flushes the buffered usage log with the default options.
internal suspend fun flushUsageNow(graph: Graph) = graph.flushUsage()
