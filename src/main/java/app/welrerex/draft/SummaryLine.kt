package app.welrerex.draft

// One summary row: its key, label, the chosen value, and whether it still needs input.
data class SummaryLine(val key: String, val label: String, val text: String, val missing: Boolean, val voice: Boolean = false)
