package app.welrerex.draft

/** The form's working value: two clocks that become a span once both are set, or
 * "undecided". [fit] can only be set once a span exists. */
data class WorkPick(
    val from: ClockPick = ClockPick(),
    val to: ClockPick = ClockPick(),
    val undecided: Boolean = false,
    val fit: Boolean? = null,
) {
    /**
     * Null while undecided, while either clock is unset, or when WorkSpan.of rejects the minutes.
     */
    val span: WorkSpan?
        get() = if (undecided) null
                else from.minutes?.let { a -> to.minutes?.let { b -> WorkSpan.of(a, b) } }
    val answered: Boolean get() = undecided || span != null
    val empty: Boolean get() = !undecided && from.empty && to.empty
    /**
     * setFrom and setTo keep fit, so it can stay true after a clock is cleared; the span check
     * covers that.
     */
    val fitOn: Boolean get() = span != null && fit == true

    /**
     * Works as a toggle: a second call clears everything, including both clocks and fit.
     */
    fun setUndecided(): WorkPick = if (undecided) WorkPick() else WorkPick(undecided = true)
    fun setFrom(c: ClockPick): WorkPick = copy(from = c, undecided = false)
    fun setTo(c: ClockPick): WorkPick = copy(to = c, undecided = false)
    /** Without a span there is nothing for [fit] to apply to, so the pick is left as is. */
    fun setFit(on: Boolean): WorkPick = if (span == null) this else copy(fit = on)

    /** Applies spoken clocks: [from] and [to] go to their own ends, [any] fills FROM
     * while it is still unset and TO otherwise. */
    fun said(from: ClockPick?, to: ClockPick?, any: ClockPick?): WorkPick {
        var pick = this
        if (from != null) pick = pick.setFrom(from)
        if (to != null) pick = pick.setTo(to)
        if (any != null) {
            // Runs after from and to are applied, so any fills TO when FROM was set in this same
            // call.
            pick = if (pick.from.minutes == null) pick.setFrom(any) else pick.setTo(any)
        }
        return pick
    }

    companion object {
        /**
         * A span wins over undecided, and fit is kept only when a span exists.
         */
        fun of(span: WorkSpan?, undecided: Boolean, fit: Boolean): WorkPick = when {
            span != null -> WorkPick(
                ClockPick.of(span.from),
                ClockPick.of(span.to),
                fit = fit,
            )
            undecided -> WorkPick(undecided = true)
            else -> WorkPick()
        }
    }
}
