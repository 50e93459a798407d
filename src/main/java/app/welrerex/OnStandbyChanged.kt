package app.welrerex

import androidx.compose.runtime.State
import app.welrerex.listen.ListenUi
import app.welrerex.record.UsageLog
import app.welrerex.recorder.core.StandbyHow
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-shot per rising/falling edge via the `wasStandby` flag, so repeated
 * same-value emissions are no-ops. The release logs whether standby was left
 * by voice or by tap.
 */
internal suspend fun onStandbyChanged(
    wasStandby: AtomicBoolean,
    log: UsageLog,
    flushLog: () -> Unit,
    listenUi: State<ListenUi>,
    autosave: () -> Unit,
    graph: Graph,
) {
    // Only the first true emission wins the compareAndSet; repeats fail and do nothing.
    if (listenUi.value.standby && wasStandby.compareAndSet(false, true)) {
        // Logged before the flush and the pause, so the enter entry is still recorded and flushed.
        log.log("standby", "enter", "sys")
        // Flush the safety save and the usage-log buffer off the main thread.
        withContext(Dispatchers.IO) { autosave(); graph.flushUsage() }
        // Pause logging while in standby.
        log.paused = true
        return
    }
    // Logging is unpaused first, so the release entry is logged while not paused.
    if (!listenUi.value.standby && wasStandby.compareAndSet(true, false)) {
        // Resume logging when standby ends.
        log.paused = false
        // Record whether standby was released by voice or by tap.
        log.log("standby",
            "release",
            if (listenUi.value.standbyHow == StandbyHow.NAME2.wire) "voice" else "tap",
            listenUi.value.standbyHow)
        flushLog()
    }
}
