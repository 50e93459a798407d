package app.welrerex.draft

/** One pick offered to the writer: a stable [key] and the [label] shown. */
data class WriterPick(val key: String, val label: String)
