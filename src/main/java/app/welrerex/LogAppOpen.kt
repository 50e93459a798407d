package app.welrerex

import app.welrerex.record.UsageLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs the app open to the usage log. The open event is only recorded
 * when a caregiver token is present, on the IO dispatcher.
 */
internal suspend fun logAppOpen(log: UsageLog, graph: Graph) {
    log.log("open", "app", "sys")
    // The usage-log entry is always written; the open event requires a caregiver token.
    if (graph.caregiverToken != null) withContext(Dispatchers.IO) { recordOpenEvent(graph) }
}
