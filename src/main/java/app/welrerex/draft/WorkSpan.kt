package app.welrerex.draft

import kotlinx.serialization.Serializable

/** Work hours as minutes after midnight, in steps of [STEP]. An end of 0 is stored as
 * [DAY], and `from == to` (modulo a day) means the whole day. */
@Serializable data class WorkSpan(val from: Int, val to: Int) {
    /** Ends on the next day: the end lies before the start and the span is not all day. */
    val overnight: Boolean get() = !allDay && to < from
    /** Start and end fall on the same minute of the day. */
    val allDay: Boolean get() = from == to % DAY
    /**
     * For example, 1320 to 360 gives (360 - 1320 + 1440) % 1440 = 480 minutes.
     */
    val minutes: Int get() = if (allDay) DAY else (to - from + DAY) % DAY

    companion object {
        const val DAY = 1440
        const val STEP = 10
        fun of(from: Int, to: Int): WorkSpan? {
            // A start must lie below DAY, but an end may equal it; 545 fails the step check.
            if (from !in 0 until DAY || to !in 0..DAY || from % STEP != 0 || to % STEP != 0) return null
            // Storing end 0 as DAY keeps 600 to 0 from being overnight: 1440 - 600 = 840 minutes.
            return WorkSpan(from, if (to == 0) DAY else to)
        }
    }
}
