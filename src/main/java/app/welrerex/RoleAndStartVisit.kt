package app.welrerex

/** Sets the role, logs usage F23, then starts the visit. */
internal suspend fun roleAndStartVisit(
    graph: Graph,
    startVisit: suspend () -> Unit,
    role: String,
) {
    // Role and usage are set before startVisit runs.
    graph.setRole(role)
    graph.usage("F23")
    startVisit()
}
