package app.welrerex.ui

import androidx.compose.runtime.State
import app.welrerex.draft.ClockPick
import app.welrerex.draft.WorkPick
import kotlinx.coroutines.flow.FlowCollector

// 시각 세 개가 들어오면 WorkPick.said 로 반영한 값을 넘긴다.
// State 로 따라간다 — 호스트가 값을 바꿔도 매번 최신 값을 쓴다(캡처 금지).
internal class WorkPickCollector(
    private val onPickNow: State<(WorkPick) -> Unit>,
    private val pickNow: State<WorkPick>,
) : FlowCollector<Triple<ClockPick, ClockPick, ClockPick>> {
    /**
     * The Triple's first, second and third go to said's three arguments in that order; reordering
     * them swaps the times.
     */
    override suspend fun emit(value: Triple<ClockPick, ClockPick, ClockPick>) =
        onPickNow.value(pickNow.value.said(value.first, value.second, value.third))
}
