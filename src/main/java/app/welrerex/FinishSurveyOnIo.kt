/*
 * Runs finishSurvey, including its startVisit call, inside whatever context the given io wrapper
 * provides.
 */
package app.welrerex

internal suspend fun finishSurveyOnIo(
    io: suspend (suspend () -> Unit) -> Unit,
    graph: Graph,
    easy: String,
    daily: String,
    fix: String,
    startVisit: suspend () -> Unit,
) {
    io { finishSurvey(graph, easy, daily, fix, startVisit) }
}
