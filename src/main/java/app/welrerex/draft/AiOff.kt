package app.welrerex.draft

/** 끈 상태 — 받은 항목을 그대로 돌려줘요. */
object AiOff : AiPolisher {
    /**
     * polishSafely checks this first and returns the draft as it was.
     */
    override val enabled = false
    override fun polish(items: List<DraftItem>): List<DraftItem> = items
}
