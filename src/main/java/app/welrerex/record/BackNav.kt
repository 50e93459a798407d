package app.welrerex.record

/**
 * Where the system Back goes for each screen, or null to let the system
 * handle it.
 */
object BackNav {
    /**
     * After sending, Back on confirm goes to the system, not back to the journal.
     */
    fun target(screen: String, sent: Boolean = false): String? = when (screen) {
        "journal" -> "visit"
        "wake" -> "visit"
        "setup" -> "elders"
        "licenses" -> "elders"
        "confirm" -> if (sent) null else "journal"
        else -> null
    }
}
