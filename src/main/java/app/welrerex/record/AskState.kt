package app.welrerex.record

/**
 * The app-level mic ask: which ask is pending and since when.
 */
data class AskState(
    val ask: Ask = Ask.NONE,
    val sinceMs: Long = 0,
    val byVoice: Boolean = true,
    val reading: Boolean = false,
)
