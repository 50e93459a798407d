package app.welrerex.listen

import android.util.Log
import app.welrerex.draft.Delivery
import app.welrerex.record.MemoHint
import app.welrerex.record.ServerClock
import app.welrerex.record.TalkRule
import app.welrerex.recorder.core.NameEcho
import app.welrerex.recorder.core.SavedSettings
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

// Handles one recognized piece of the handoff session: talk-limit check,
// name-echo filtering, then delivery through the current route.

internal fun onHeardPiece(
    raw: String,
    speechMs: Long,
    got: Ref.IntRef,
    talk: Boolean,
    talkStart: Long,
    stopAsked: Ref.BooleanRef,
    s: SavedSettings,
    firstSaved: Ref.BooleanRef,
    readyAt: Ref.LongRef,
    reopened: Boolean,
) {
    // Counts every piece, including pieces later filtered out or not delivered.
    got.element++
    // In talk mode every piece refreshes the UI's monotonic mark.
    if (talk) Listener.ui.update { it.copy(talkQuietAt = Listener.mono()) }
    // Talk mode ends once it runs past its maximum length.
    if (TalkRule.over(talk, talkStart, TalkRule.spokenAt(Listener.mono(), speechMs))) {
        // Set before stopTalk so any later piece in this session is not delivered.
        stopAsked.element = true
        Log.i("WelrerexListen", "talk max 180000ms \u00b7 ends")
        Listener.stopTalk()
        return
    }
    // null: nothing left to deliver after filtering.
    val body = NameEcho.filter(raw, s.name) ?: return
    // Wall-clock start of speech, e.g. now 10_000 with speechMs 2_500 gives 7_500.
    val at = System.currentTimeMillis() - speechMs
    val hint =
        MemoHint.of(
            firstSaved.element,
            at - readyAt.element,
            reopened,
        )
    // Set before the stop check, so a skipped piece still counts as the first one.
    firstSaved.element = true
    if (stopAsked.element) return // nothing is delivered once a stop was asked
    Listener.active()
    val heardAt = Listener.mono()
    when (
        Listener.route.deliverHeard(
            Listener.readGuard,
            body,
            Instant.ofEpochMilli(ServerClock.fix(at)),
            hint,
            heardAt - speechMs,
            heardAt,
        )
    ) {
        Delivery.COMMAND -> Unit
        // Later pieces in this session then return without delivery.
        Delivery.STOP -> stopAsked.element = true
        Delivery.MEMO ->
            Listener.ui.update { it.copy(saved = it.saved + 1) }
        Delivery.DROPPED -> Log.w("WelrerexListen", "piece dropped: no receiver")
    }
}
