/*
 * Flow collector that opens the draft screen for emitted ids matching the current visit.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DraftSaidCollector(
    private val step: Step,
    private val toDraft: () -> Unit,
    private val busy: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // 이 방문에 대한 "말하기" — draft로 간다.
        if (value == (step as Step.Visit).visitId && !busy.value) {
            toDraft()
        }
    }
}
