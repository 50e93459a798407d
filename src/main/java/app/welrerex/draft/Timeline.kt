package app.welrerex.draft

// Derives the entries for the 24h time graph from the chosen ids plus their labels. An id
// without a time sits off-the-clock (hour null).
object Timeline {
    /**
     * Output keeps the iteration order of labels, then each item's entry order; only items in
     * labels appear.
     */
    fun entries(labels: Map<String, String>, book: ChoiceBook, picked: Map<String, Picked>): List<TimeEntry> {
        val out = mutableListOf<TimeEntry>()
        for ((item, label) in labels) {
            // An item missing from the book or picked uses empty defaults instead of being
            // skipped.
            Choices.entries(book.items[item] ?: ItemChoices(), picked[item] ?: Picked(), book.words)
                .forEach { out += TimeEntry(item, label, it.id, it.text, it.hour) }
        }
        return out
    }

    // Groups entries by hour slot, optionally narrowed to a band. Slot 0..23 ascending,
    // null (off-the-clock or out of range) last.
    fun byHour(entries: List<TimeEntry>, band: Band? = null): List<Pair<Int?, List<TimeEntry>>> =
        entries.filter { band == null || (it.hour != null && band.contains(it.hour)) }
            .groupBy { it.hour?.takeIf { h -> h in 0..23 } }
            .toList()
            .sortedBy { it.first ?: 99 }
}
