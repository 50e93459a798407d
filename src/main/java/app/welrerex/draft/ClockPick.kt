package app.welrerex.draft

/**
 * A time picked on the clock face: half of day, hour on the 12-hour dial and minute.
 * Any part may still be unset.
 */
data class ClockPick(
    val pm: Boolean? = null,
    val hour: Int? = null,
    val minute: Int? = null,
) {
    val empty: Boolean get() = pm == null && hour == null && minute == null

    /** Minutes since midnight, or null while a part is unset or out of range. */
    val minutes: Int?
        get() = when {
            pm == null || hour == null || minute == null -> null
            // Minutes off the ten-step grid, such as 15, also give null.
            hour !in 1..12 || minute !in MINUTES -> null
            else -> ((hour % 12) + (if (pm) 12 else 0)) * 60 + minute
        }

    companion object {
        val HOURS = (1..12).toList()

        /** The selectable minutes go in steps of ten. */
        val MINUTES = (0..50 step 10).toList()

        /** The dial opens on six, runs up to twelve and continues from one to five. */
        val HOURS_FROM_6 = (6..12).toList() + (1..5).toList()

        fun of(minutes: Int): ClockPick {
            // Wraps negatives too: -30 becomes 1410, so 11:30 PM.
            val m = ((minutes % 1440) + 1440) % 1440
            val h = m / 60
            // Hour 0 shows as 12 AM and hour 12 as 12 PM.
            return ClockPick(pm = h >= 12, hour = if (h % 12 == 0) 12 else h % 12, minute = m % 60)
        }
    }
}
