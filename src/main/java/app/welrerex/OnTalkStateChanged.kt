package app.welrerex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.welrerex.listen.ListenUi
import app.welrerex.record.TalkCount
import app.welrerex.record.UsageLog
import app.welrerex.record.VisitMemo
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The AtomicBoolean `wasTalking` makes the reset and the finalization one-shot
 * per talk start and talk end.
 */
internal suspend fun onTalkStateChanged(
    wasTalking: AtomicBoolean,
    talkCount: TalkCount,
    log: UsageLog,
    listenUi: State<ListenUi>,
    step: MutableState<Step>,
    graph: Graph,
    memos: MutableState<List<VisitMemo>>,
) {
    // One-shot reset per talk start. Subsequent identical emissions are no-ops.
    if (listenUi.value.talking && wasTalking.compareAndSet(false, true)) {
        // Restarts the count so the talk_end entry reports only this talk.
        talkCount.reset()
        // Returning keeps a talk start from also reaching the stop check.
        return
    }
    // One-shot finalization per talk stop. Reacts to a true→false transition only.
    if (!listenUi.value.talking && wasTalking.compareAndSet(true, false)) {
        // The count is not reset here; it keeps its value until the next talk starts.
        log.log("voice", "talk_end", "sys", talkCount.value())
        (step.value as? Step.Visit)?.let { v ->
            memos.value = withContext(Dispatchers.IO) { graph.recordStore.list(v.visitId) }
        }
    }
}
