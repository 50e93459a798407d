package app.welrerex.draft

object JournalConfig {
    const val HOUR_IN_TEXT = false
    const val MAX_SNACKS = 6
    const val ROW_OTHER_MAX = 100
    const val OTHER_MAX = 500

    /** Items reported as missing in the summary when left empty. */
    val REQUIRED_ITEMS = listOf("meal", "excretion", "medication")

    val BANDS = listOf(
        Band("morning", 5, 10),
        Band("lunch", 11, 15),
        Band("evening", 16, 21),
    )
}
