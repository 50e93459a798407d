/*
 * Runs as a suspend block that saves one recognized utterance as a voice memo, logs it, then
 * reloads the memo list from the store.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.ServerClock
import app.welrerex.record.UsageLog
import app.welrerex.record.VisitMemo
import app.welrerex.stt.SttResult
import java.time.Instant

// 방문 중 음성 인식 결과를 메모로 저장한다. 시각은 ServerClock으로
// 보정한 인식 시작 시각이다.
internal class SaveVoiceMemoBlock(
    private val graph: Graph,
    private val step: Step,
    private val result: SttResult,
    private val log: UsageLog,
    private val practiceNote: (String) -> Unit,
    private val memos: MutableState<List<VisitMemo>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The casts require a Visit step and a Text result, and recordFlow must be set or the !!
        // throws.
        graph.recordFlow!!.addMemo(
            (step as Step.Visit).visitId,
            (result as SttResult.Text).text,
            "voice",
            Instant.ofEpochMilli(ServerClock.fix(result.startedAtMs)),
        )
        log.voice("memo_saved", "mic")
        practiceNote(result.text)
        graph.usage("F4")
        // The shown list is replaced with the store's list, not appended to.
        memos.value = graph.recordStore.list(step.visitId)
    }
}
