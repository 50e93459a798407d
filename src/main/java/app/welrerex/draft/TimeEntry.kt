package app.welrerex.draft

// One confirmed entry placed on the 24h clock. item/label identify the summary row, id the exact
// entry; hour null means it has no time to place yet (off-the-clock).
data class TimeEntry(val item: String, val label: String, val id: String, val text: String, val hour: Int?)
