package app.welrerex.listen

import kotlinx.coroutines.delay

/**
 * Handoff audio cue: waits 600 ms, then plays the double ding.
 */
internal suspend fun handoffDing() {
    // Cancelling the caller during this wait means the ding never plays.
    delay(600)
    Listener.reply.dingTwice()
}
