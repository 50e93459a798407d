package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.UsageLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records a navigation screen. The current step name is logged to the
 * usage log, the log is flushed, and a screen event is recorded on the
 * IO dispatcher.
 */
internal suspend fun logScreen(
    log: UsageLog,
    flushLog: () -> Unit,
    step: MutableState<Step>,
    graph: Graph
) {
    // Read once so the usage log and the screen event name the same step even if step changes
    // meanwhile.
    val name = stepName(step.value)
    log.screen(name)
    flushLog()
    withContext(Dispatchers.IO) { recordScreenEvent(graph, name) }
}
