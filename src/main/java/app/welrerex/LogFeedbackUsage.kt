package app.welrerex

// 피드백 사용 기록.
internal suspend fun logFeedbackUsage(graph: Graph) {
    // Each feedback records two usage events, in this order.
    graph.usage("F20")
    graph.usage("feedback")
}
