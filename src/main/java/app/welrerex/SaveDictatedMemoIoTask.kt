/*
 * Hands the dictated memo save to the io launcher as one block, so saving, logging and re-listing
 * memos all run inside io.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.UsageLog
import app.welrerex.record.VisitMemo

import java.time.Instant

import kotlinx.coroutines.CoroutineScope

/** Runs the dictated memo save through the IO launcher. */
class SaveDictatedMemoIoTask(
    private val io: suspend (suspend () -> Unit) -> Unit,
    private val graph: Graph,
    private val step: Step,
    private val text: String,
    private val at: Instant,
    private val log: UsageLog,
    private val practiceNote: (String) -> Unit,
    private val memos: MutableState<List<VisitMemo>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) = io {
        // Each call builds a fresh SaveDictatedMemo, whose cast requires step to be a Step.Visit.
        SaveDictatedMemo(graph, step, text, at, log, practiceNote, memos)()
    }
}
