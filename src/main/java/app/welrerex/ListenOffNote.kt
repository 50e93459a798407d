/*
 * Waits, then compares the listening reason with the shared last value and logs only when a note
 * results.
 */
package app.welrerex

import java.util.concurrent.atomic.AtomicReference

import app.welrerex.draft.ListenStatus
import app.welrerex.record.UsageLog

import kotlinx.coroutines.delay

/** 1.5秒待ち、直前の理由と比べてメモが出た時だけ聴取OFFを1行記録する。 */
suspend fun listenOffNote(listenWhy: String, listenWhyLast: AtomicReference<String>, log: UsageLog) {
    delay(1500)
    val n = ListenStatus.note(listenWhy, listenWhyLast.get())
    // This is stored even when no note is logged, so the next call compares against this reason.
    listenWhyLast.set(listenWhy)
    if (n != null) log.log("error", "listen_off", "sys", n)
}
