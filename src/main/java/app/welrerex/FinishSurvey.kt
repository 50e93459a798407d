package app.welrerex

import app.welrerex.record.FeedbackReq
import app.welrerex.record.Survey

/** Submits the end survey, logs usage, marks the survey done, then starts the visit. */
internal suspend fun finishSurvey(
    graph: Graph,
    easy: String,
    daily: String,
    fix: String,
    startVisit: suspend () -> Unit,
) {
    // Nothing catches here: if feedback throws, usage, surveyDone and startVisit are all skipped.
    graph.testOps.feedback(
        FeedbackReq(
            screen = "end",
            kind = "survey",
            survey = Survey(easy = easy, daily = daily, one_fix = fix),
        ),
    )
    graph.usage("F20")
    graph.usage("feedback")
    graph.surveyDone = true
    startVisit()
}
