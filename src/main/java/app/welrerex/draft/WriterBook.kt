package app.welrerex.draft

/** The picks offered to the writer, grouped by what they describe. */
data class WriterBook(
    val role: String?,
    val who: List<WriterPick>,
    val family: List<WriterPick>,
    val age: List<WriterPick>,
    val sex: List<WriterPick>,
    val friend: List<WriterPick> = emptyList(),
)
