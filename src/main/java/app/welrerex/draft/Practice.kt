package app.welrerex.draft

import kotlin.math.roundToInt

/**
 * Counts practice utterances: how many were asked and how many were known,
 * until [NEED] utterances are done.
 */
public object Practice {
    /** Percent below which a finished practice counts as low. */
    public const val LOW_PERCENT: Int = 60
    /**
     * Practice is done on this utterance count; later calls to add leave the state as it is.
     */
    public const val NEED: Int = 5
    public const val NAME: String = "practice"

    /** Practice is needed while the mic is on for [mode] and it isn't done yet. */
    public fun needs(mode: String?, s: State): Boolean =
        InputMode.micOn(mode) && !s.done

    /** One utterance: counts it, and whether it was known. */
    public fun add(s: State, known: Boolean): State = if (s.done) {
        s
    } else {
        val n = s.n + 1
        // Done is set on the NEED-th utterance, so percent is over exactly NEED asked: 3 known of
        // 5 gives 60, not low; 2 of 5 gives 40, low.
        s.copy(n = n, known = s.known + if (known) 1 else 0, done = n >= NEED)
    }

    /** Plain value of the state: counts clamped to 0..999. */
    public fun value(s: State): String = "practice.n${s.n.coerceIn(0, 999)}.k${s.known.coerceIn(0, 999)}"

    public data class State(val n: Int = 0, val known: Int = 0, val done: Boolean = false) {
        /** Rounded percent known of asked (0 if none asked yet). */
        public val percent: Int
            get() = if (n <= 0) 0 else (known * 100f / n).roundToInt()

        /** Done, but under [LOW_PERCENT]. */
        public val low: Boolean
            get() = done && percent < LOW_PERCENT
    }
}
