package app.welrerex.record

/** Das Urteil der Server-Antwort auf eine Buchung. */
sealed class SendResult {
    /** Vom Server angenommen. */
    object Sent : SendResult()

    /** Vom Server zurückgehalten, mit [code] als Grund. */
    data class Hold(val code: String) : SendResult()

    /** Später erneut versuchen. */
    object Retry : SendResult()
}
