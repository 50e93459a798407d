package app.welrerex.draft

/**
 * 모의 정리기: 네트워크 없이 결정적 변환을 흉내 낸다 —
 * 본문 끝에 `" (다듬음)"`을 붙이고 출처를 `"ai"`로 표시한다.
 * [mixJudgement]가 주어지면 그 앞에 `" {mixJudgement}."`를 먼저 붙인다.
 */
class FakeAi(
    private val tail: String = " (다듬음)",
    private val mixJudgement: String? = null,
) : AiPolisher {
    override val enabled: Boolean = true

    /**
     * Gives one item per input, in the same order; an empty list gives an empty list.
     */
    override fun polish(items: List<DraftItem>): List<DraftItem> =
        items.map { i ->
            val judgement = mixJudgement?.let { " $it." } ?: ""
            // With mixJudgement "X", text "A" becomes "A X. (다듬음)"; the judgement always comes
            // before the tail.
            i.copy(
                text = i.text + judgement + tail,
                filled_by = "ai",
            )
        }
}
