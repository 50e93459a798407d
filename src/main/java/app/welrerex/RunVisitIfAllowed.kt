package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.TestStatus

/**
 * 테스터가 아직 설문을 마치지 않았고 설문이 열려 있으면 설문 단계로 보내고,
 * 아니면 io 안에서 방문을 시작한다.
 */
internal suspend fun runVisitIfAllowed(
    graph: Graph,
    io: suspend (suspend () -> Unit) -> Unit,
    statusState: MutableState<TestStatus?>,
    stepState: MutableState<Step>,
    startVisit: suspend () -> Unit,
) {
    // Non-testers, and testers who finished the survey, skip straight to the visit.
    if (graph.isTester && !graph.surveyDone) {
        val st = statusState.value
        // 상태를 모르거나 설문이 열려 있으면 설문부터.
        if (st == null || st.feedback_survey) {
            stepState.value = Step.Survey
            // Returning here keeps the visit from starting.
            return
        }
    }
    io { startVisit() }
}
