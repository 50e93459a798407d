package app.welrerex.record

/** おきて！統計の name。 */
object WakeLog {
    const val USE = "wake"

    const val NO_ROUTE = "no_route"

    const val NO_TEXT = "no_text"

    /** 初回=setup_confirm, 再設定=change_confirm。 */
    fun confirm(first: Boolean): String = if (first) "setup_confirm" else "change_confirm"

    /** 同上の enroll 局面。 */
    fun enroll(first: Boolean): String = if (first) "setup_enroll" else "change_enroll"

    /**
     * 確認局面の結果名。聞き取れて問題がなく、距離が計上対象なら wake_ok。
     * A non-finite distance makes confirmKind report wake_fail even when heard with no issue.
     */
    fun confirmKind(heard: Boolean, issue: Boolean, distance: Double): String =
        if (heard && !issue && WakeCount.counts(distance)) {
            "wake_ok"
        } else {
            "wake_fail"
        }
}
