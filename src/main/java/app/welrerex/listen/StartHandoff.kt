/*
 * Runs one voice hand-off after a name is heard: it waits for the spoken reply to finish, takes
 * the mic through the first hook, then loops over listening sessions until a stop, a call, a
 * failure or a talk rule ends it. Each session waits on any pending read and collects pieces under
 * a two-minute timeout, and the resulting count decides whether to retry, carry on or stop. Route,
 * STT, UI and the read pause are shared through Listener. The finally block ends capture, releases
 * the STT and restores audio, and gives the mic back only to hooks that are still current.
 */
package app.welrerex.listen

import android.util.Log
import app.welrerex.draft.VoiceRoute
import app.welrerex.draft.VoiceWords
import app.welrerex.record.MemoHint
import app.welrerex.record.TalkRule
import app.welrerex.recorder.android.MicKind
import app.welrerex.recorder.core.NoMatchRetry
import app.welrerex.recorder.core.ReplyPolicy
import app.welrerex.recorder.core.SavedSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * hooks.first runs once before listening and hooks.second at most once in the finally; heardAt is
 * a wall-clock time used only in the latency logs.
 */
internal suspend fun startHandoff(replyDone: CompletableDeferred<String>?, heardAt: Long, hooks: Pair<() -> Unit, () -> Unit>, talk: Boolean, s: SavedSettings) {
    try {
        // Wait for the reply audio to finish, with a 5s backstop.
        val done = replyDone?.let { withTimeoutOrNull(5_000) { it.await() } ?: "timeout" } ?: "quiet"
        // A missing deferred gives "quiet" and a 300 ms pause, a reply tagged file or tts gives
        // 150 ms, and a timeout or any other result starts listening at once.
        if (done.startsWith("file") || done.startsWith("tts")) {
            delay(150)
        } else if (done == "quiet") {
            delay(300)
        }
        Log.i("WelrerexListen", "reply $done · ${System.currentTimeMillis() - heardAt}ms after name")
        hooks.first()
        var sessions = 0
        var resets = 0
        var readyAt = System.currentTimeMillis()
        var heard = false
        var stopAsked = false
        val talkStartedM = Listener.mono()
        // At most 100 listening sessions per hand-off.
        while (sessions < 100) {
            sessions++
            val reopen = MemoHint.reopened(sessions, resets)
            Listener.readPause?.await()
            var got = 0
            // got counts pieces as they arrive, so a session cut off at 120 s with 3 pieces still
            // reports 3, while one with none reports -2 and ends the loop below.
            val pieces = withTimeoutOrNull(120_000) {
                listenPieces(
                    talk,
                    talkStartedM,
                    stopAsked,
                    s,
                    heard,
                    readyAt,
                    reopen,
                    onPiece = { got++ },
                    onSaved = { heard = true },
                    onStopAsked = { stopAsked = true },
                )
            } ?: run {
                (if (got > 0) got else -2).also {
                    Log.w("WelrerexListen", "session $sessions timeout 120000ms · got $got")
                }
            }
            Log.i("WelrerexListen", "session $sessions · pieces $pieces · end ${Listener.handoffStt.lastEndKind} · err ${Listener.handoffStt.lastError} · opens ${Listener.handoffStt.lastOpens}")
            if (sessions == 1 && Listener.handoffStt.lastReadyAtMs > 0) {
                Log.i("WelrerexListen", "latency name→ready ${Listener.handoffStt.lastReadyAtMs - heardAt}ms")
            }
            // Dings only outside a call.
            val onCall = !ReplyPolicy.shouldListen(Listener.reply.phoneSound())
            // The double ding and banner mark a -3 result from listenPieces, but only when no call
            // is active.
            if (pieces == -3 && !onCall) {
                Listener.reply.dingTwice()
                Listener.ui.update { it.copy(banner = "다시 불러 주세요") }
            }
            if (onCall) {
                Log.i("WelrerexListen", "call started · handoff ends")
                break
            }
            // While a read is pending, wait for it, then keep listening
            // unless a stop was asked or the route is gone.
            val reading = Listener.readPause
            // The continue skips the retry and stop checks, so the next session starts after the
            // read without counting as a reset.
            if (reading != null) {
                reading.await()
                if (stopAsked || Listener.route.current == VoiceRoute.None) break
                continue
            }
            val reraise = NoMatchRetry.again(
                pieces,
                Listener.handoffStt.lastError,
                heard,
                resets,
            )
            if (reraise) {
                // The higher reset count goes to NoMatchRetry and MemoHint on the next pass, and
                // readyAt restarts from now.
                resets++
                readyAt = System.currentTimeMillis()
                Log.i("WelrerexListen", "no match · listen again")
                continue
            }
            if (pieces <= 0 || stopAsked) break
            if (TalkRule.over(talk, talkStartedM, Listener.mono())) {
                break
            }
            if (TalkRule.endsOnQuiet(talk, Listener.handoffStt.lastEndKind)) {
                break
            }
        }
        // Reported only outside talk mode, when no piece was saved.
        if (!heard && !talk) {
            Listener.usage?.invoke("wake_fail", "no_text", MicKind.lastInput)
        }
        // runCatching keeps a failing silence callback from throwing out of the hand-off.
        if (!heard && !stopAsked) {
            (Listener.route.current as? VoiceWords)
                ?.let { runCatching { it.silence(Listener.handoffStt.lastError) } }
        }
    } finally {
        if (talk) {
            Listener.talkMode = false
            Listener.ui.update { it.copy(talking = false) }
        }
        Listener.route.endCapture()
        Listener.handoffStt.release()
        // Only hand the mic back if these hooks are still the current ones.
        if (Listener.micHooks === hooks) {
            hooks.second()
        } else {
            Log.i("WelrerexListen", "handoff end · service gone · mic not reopened")
        }
        // Restore the audio route off this thread.
        Listener.scope.launch(Listener.audio) { endHandoffAudio() }
    }
}
