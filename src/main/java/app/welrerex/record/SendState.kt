package app.welrerex.record

/**
 * Statuszeile nach dem Senden: wie viele Einträge der Warteschlange noch warten oder
 * zurückgehalten sind, und ob zu diesem Besuch noch etwas in der Warteschlange steht.
 */
object SendState {
    /**
     * waiting and held count the whole queue. Only thisVisitQueued looks at visitId. An entry in a
     * held: state is never also waiting.
     */
    data class Counts(
        /** Noch nicht abgegangen (Zustand `pending`). */
        val waiting: Int,

        /** Zurückgehalten (Zustand beginnt mit `held:`). */
        val held: Int,

        /** Ob ein Eintrag zu diesem Besuch noch in der Warteschlange steht. */
        val thisVisitQueued: Boolean,
    )

    /** Zählt die Warteschlange für den Besuch [visitId] aus. */
    fun of(entries: List<OutboxEntry>, visitId: String): Counts = Counts(
        waiting = entries.count { it.state == "pending" },
        held = entries.count { it.state.startsWith("held:") },
        thisVisitQueued = entries.any { it.visitId == visitId },
    )
}
