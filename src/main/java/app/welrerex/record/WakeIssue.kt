package app.welrerex.record

/**
 * おきて！局面の案内と再試行 (純ロジック)。
 */
object WakeIssue {
    /** マイク許可が無いときは表示を返す (許可済みなら null)。 */
    fun <T> forMic(micOk: Boolean, text: T): T? = if (micOk) null else text

    /**
     * 再試行後の局面表示。許可済みで、かつ表示がマイクの案内と同じ場合のみ消す。
     */
    fun <T> afterGrant(issue: T, micOk: Boolean, text: T): T? =
        if (micOk && issue == text) null else issue
}
