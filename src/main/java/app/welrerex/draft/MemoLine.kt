package app.welrerex.draft

/** 메모 한 줄. */
data class MemoLine(
    val text: String,
    val hour: Int? = null,
    val voice: Boolean = false,
)
