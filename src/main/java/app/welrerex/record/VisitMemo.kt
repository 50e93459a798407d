package app.welrerex.record

/**
 * 往診の 1 メモ。
 */
data class VisitMemo(
    val id: String,
    val text: String,
    val occurredAt: String,
    val source: String,
    val hint: String? = null,
)
