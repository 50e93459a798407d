package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.UsageLog
import app.welrerex.record.VisitMemo

import java.time.Instant

/** Saves a dictated memo to the visit, logs the voice usage, passes the text
 *  to the practice note and logs F4, then re-lists the visit's memos. */
class SaveDictatedMemo(
    private val graph: Graph,
    private val step: Step,
    private val text: String,
    private val at: Instant,
    private val log: UsageLog,
    private val practiceNote: (String) -> Unit,
    private val memos: MutableState<List<VisitMemo>>,
) {
    suspend operator fun invoke() {
        // Throws unless step is a Step.Visit and recordFlow is set; the cast lets the later list
        // call use step.visitId.
        graph.recordFlow!!.addMemo((step as Step.Visit).visitId, text, "voice", at)
        log.voice("memo_saved", "mic")
        practiceNote(text)
        graph.usage("F4")
        // Re-listed last, so if an earlier step throws, memos keeps its old value.
        memos.value = graph.recordStore.list(step.visitId)
    }
}
