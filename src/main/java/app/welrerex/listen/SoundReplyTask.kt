package app.welrerex.listen

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

private suspend fun soundReplyTask(done: CompletableDeferred<String>) {
    // Awaiters of done wait out the configured gap before receiving "ding".
    delay(Listener.settings.dingGapMs)
    done.complete("ding")
}
