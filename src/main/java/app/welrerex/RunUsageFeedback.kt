package app.welrerex

import app.welrerex.listen.Listener
import app.welrerex.record.UsageLog
import kotlinx.coroutines.delay

/** Routes listener usage events into the log, then every 10s ticks the
 *  standby state and, when not in standby, flushes usage and feedback. */
internal suspend fun runUsageFeedback(log: UsageLog, graph: Graph, flushFeedback: suspend () -> Unit) {
    // tts events get source sys; every other kind gets voice.
    Listener.setUsage { kind, name, value ->
        log.log(kind, name, if (kind == "tts") "sys" else "voice", value)
    }
    // Never returns; it ends only when the calling coroutine is cancelled.
    while (true) {
        delay(10_000)
        Listener.standbyTick()
        if (!Listener.ui.value.standby) { flushUsageOnIo(graph); flushFeedback() }
    }
}
