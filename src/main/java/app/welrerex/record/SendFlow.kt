package app.welrerex.record

import app.welrerex.draft.VoiceCommand

/**
 * The sending conversation as a pure function: which question is open, and what a command
 * does to it.
 *
 * "yes" is heard on the confirm question, where it goes on to the review, and on the send
 * question. A question asked by voice is dropped by [expire] once its window has run out;
 * one asked by hand is kept until it is answered or dropped.
 */
object SendFlow {

    /** How long an open question takes a "yes" after it was asked, or after the reading ended. */
    const val YES_WINDOW_MS = 8_000L

    /** How long a reading of the note may keep the question open. */
    const val READ_CAP_MS = 30_000L

    /**
     * Every drop returns this one state. All checks here look at ask, not at whether a state is
     * this instance.
     */
    private val none = AskState()

    /** What the caller has to do after a command. */
    sealed interface Step {
        /** Something is on the table now: speak the question. */
        data class Asked(val ask: Ask) : Step

        /** Confirmed: go on to the review. */
        data object GoReview : Step

        /** Agreed: send. */
        data object Send : Step

        /** An open question was dropped. */
        data object Cancelled : Step

        /** Nothing to do: no question was taken up or answered. */
        data object Idle : Step

        /** There is nothing to confirm or send yet. */
        data object NotReady : Step
    }

    /**
     * Does this question still take a yes? Not while the note is being read, and only
     * within [YES_WINDOW_MS] of its clock.
     */
    private fun open(s: AskState, now: Long): Boolean =
        s.ask != Ask.NONE && !readingNow(s, now) && now - s.sinceMs in 0..YES_WINDOW_MS

    /** Is the note still being read, within [READ_CAP_MS] of its clock? */
    private fun readingNow(s: AskState, now: Long): Boolean =
        s.reading && now - s.sinceMs in 0..READ_CAP_MS

    /** Drop a question: cancelled if one was open, idle if none was. */
    private fun drop(s: AskState): Pair<AskState, Step> =
        none to (if (s.ask == Ask.NONE) Step.Idle else Step.Cancelled)

    /** A command that answers nothing: a question asked by hand stays, any other is dropped. */
    private fun miss(s: AskState): Pair<AskState, Step> =
        if (s.ask == Ask.NONE || s.byVoice) drop(s) else s to Step.Idle

    /** The confirm question, asked by hand. */
    fun askByHand(now: Long): AskState =
        AskState(Ask.CONFIRM, now, byVoice = false)

    /** Drops a question asked by voice once neither the reading nor the yes window holds it. */
    fun expire(s: AskState, now: Long): AskState =
        if (s.ask != Ask.NONE && s.byVoice && !readingNow(s, now) && !open(s, now)) none else s

    /**
     * How long until [expire] has something to say. null means nothing is on the clock.
     */
    fun waitMs(s: AskState, now: Long): Long? =
        if (s.ask == Ask.NONE || !s.byVoice) null
        else ((if (readingNow(s, now)) READ_CAP_MS else YES_WINDOW_MS) - (now - s.sinceMs))
            .coerceAtLeast(0)

    /** The note starts being read: the clock starts again now. */
    fun startRead(s: AskState, now: Long): AskState =
        if (s.ask == Ask.NONE) s else s.copy(sinceMs = now, reading = true)

    /**
     * The reading is over. If it was spoken, the question is asked again from now on;
     * otherwise only the reading ends and the clock stays where it was.
     */
    fun readDone(s: AskState, now: Long, spoke: Boolean): AskState =
        if (s.ask == Ask.NONE) s else if (spoke) reask(s, now) else s.copy(reading = false)

    /** The device is listening again: the full window starts now. */
    fun reask(s: AskState, now: Long): AskState =
        if (s.ask == Ask.NONE) s else s.copy(sinceMs = now, reading = false)

    /**
     * A command during capture: ask for confirmation, go on to the review, or drop the question.
     * [canConfirm] says whether there is anything to confirm.
     */
    fun journal(
        s: AskState,
        cmd: VoiceCommand,
        now: Long,
        canConfirm: Boolean = true,
    ): Pair<AskState, Step> = when (cmd) {
        // A hand-asked confirm stays hand-asked, so expire never drops it. Any other state,
        // including an open send question, is replaced by a fresh confirm timed from now.
        VoiceCommand.Confirm ->
            if (s.ask == Ask.CONFIRM && !s.byVoice) {
                // Asked by hand: keep the question and restart its clock.
                if (canConfirm) s.copy(sinceMs = now, reading = false) to Step.Asked(Ask.CONFIRM)
                else s to Step.NotReady
            } else if (canConfirm) {
                // Asked by voice.
                AskState(Ask.CONFIRM, now) to Step.Asked(Ask.CONFIRM)
            } else {
                // Unlike the hand-asked confirm above, which is kept, any other question is
                // dropped here.
                none to Step.NotReady
            }
        // E.g. asked at 1000: a yes at 9000 goes to the review, and one at 9001 is a miss. A clock
        // before sinceMs, or an unfinished reading under 30 s, also closes the question.
        VoiceCommand.Yes ->
            if (s.ask == Ask.CONFIRM && open(s, now)) none to Step.GoReview else miss(s)
        // No drops even a question asked by hand, which other unmatched commands leave standing.
        VoiceCommand.No -> drop(s)
        else -> miss(s)
    }

    /**
     * A command during the review: ask to send, send, or drop the question. [ready] says
     * whether the send may go.
     */
    fun review(
        s: AskState,
        cmd: VoiceCommand,
        now: Long,
        ready: Boolean,
    ): Pair<AskState, Step> = when (cmd) {
        // These replace whatever was open with a new send question, and a hand-asked confirm left
        // from capture is lost. While not ready, any open question is dropped.
        VoiceCommand.Confirm,
        VoiceCommand.Send,
        is VoiceCommand.Status,
        -> askSend(now, ready)

        // ready is checked again at answer time because it may have changed since asking. The
        // question is consumed either way.
        VoiceCommand.Yes ->
            if (s.ask == Ask.SEND && open(s, now)) none to (if (ready) Step.Send else Step.NotReady)
            else miss(s)

        VoiceCommand.No -> drop(s)

        else -> miss(s)
    }

    /** The send question, whichever command asks it; not asked while not [ready]. */
    fun askSend(now: Long, ready: Boolean): Pair<AskState, Step> =
        if (ready) AskState(Ask.SEND, now) to Step.Asked(Ask.SEND)
        else none to Step.NotReady
}
