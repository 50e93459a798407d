package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.UsageLog

import kotlinx.coroutines.CoroutineScope

/** Runs the record deletion and the following visit start through the IO launcher. */
class DeleteRecordsIoTask(
    private val io: suspend (suspend () -> Unit) -> Unit,
    private val graph: Graph,
    private val log: UsageLog,
    private val activity: RecordActivity,
    private val startVisit: suspend () -> Unit,
    private val error: MutableState<String?>,
) {
    /**
     * Deletion, logging, visit start and the done notice run in that order inside the io block; an
     * exception skips the rest.
     */
    suspend operator fun invoke(scope: CoroutineScope) = io {
        DeleteRecordsThenStartVisit(graph, log, activity, startVisit, error)()
    }
}
