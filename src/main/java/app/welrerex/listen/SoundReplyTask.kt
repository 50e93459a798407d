/*
 * Waits the configured ding gap in milliseconds, then completes the deferred with "ding".
 */
package app.welrerex.listen

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun soundReplyTask(done: CompletableDeferred<String>) {
    delay(Listener.settings.dingGapMs.toLong())
    done.complete("ding")
}
