/*
 * Opens one handoff speech session and hands each recognized piece, with its speech length, to
 * onHeardPiece, so the Ref holders are shared with that callback and its count and flag updates
 * reach the caller.
 */
package app.welrerex.listen

import app.welrerex.record.TalkRule
import app.welrerex.recorder.android.MicHandoffStt
import app.welrerex.recorder.core.SavedSettings
import kotlin.jvm.internal.Ref

/**
 * Returns listenSession's Int result unchanged.
 */
internal suspend fun listenHandoff(
    talk: Boolean,
    got: Ref.IntRef,
    talkStart: Long,
    stopAsked: Ref.BooleanRef,
    s: SavedSettings,
    firstSaved: Ref.BooleanRef,
    readyAt: Ref.LongRef,
    reopened: Boolean,
): Int =
    Listener.handoffStt.listenSession(
        // Idle window comes from the current route, adjusted for talk mode.
        TalkRule.idleMs(talk, Listener.route.idleMs(6_000, 15_000)),
        hints = Listener.route.hints(),
        onPiece = { raw, speechMs ->
            onHeardPiece(raw, speechMs, got, talk, talkStart, stopAsked, s, firstSaved, readyAt, reopened)
        },
    )
