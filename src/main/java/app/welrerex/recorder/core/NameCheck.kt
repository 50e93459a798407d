package app.welrerex.recorder.core

/** [WakeName.check]의 결과: 다듬은 이름과 오류·경고. 오류가 없으면 쓸 수 있다. */
data class NameCheck(
    val name: String,
    val errors: List<NameIssue>,
    val warnings: List<NameIssue>,
) {
    val ok: Boolean get() = errors.isEmpty()
}
