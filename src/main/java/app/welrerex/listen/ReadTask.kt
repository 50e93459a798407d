package app.welrerex.listen

import android.os.Handler

import app.welrerex.recorder.core.ReadRule

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ends one read: closes the guard, waits out the echo gap, then frees the pause and reports
 * whether speech completed.
 */
internal suspend fun readTask(
    seq: Int,
    kind: String,
    text: String,
    rate: Float,
    pause: CompletableDeferred<Unit>,
    main: Handler,
    spoke: CompletableDeferred<Boolean>,
    onDone: (Boolean) -> Unit,
) {
    // Bound the audible wait so the guard can never strand on a stuck synth.
    val completed = withTimeoutOrNull(15_000) { spoke.await() } ?: false
    if (seq != Listener.readSeq.get()) return   // superseded: do not touch the new guard
    Listener.readGuard.end(Listener.mono())
    // an unspoken read is logged as none
    Listener.usage?.invoke("tts", kind, if (completed) ReadRule.logValue(text, rate) else "none")
    delay(500)                     // my own audio must not immediately retrigger
    // Checked again because a newer read may have started during the delay.
    if (seq != Listener.readSeq.get()) return
    Listener.micEcho?.invoke(false)
    Listener.readPause = null
    pause.complete(Unit)
    main.post { onDone(completed) }
}
