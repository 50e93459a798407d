package app.welrerex.draft

/**
 * polishSafely drops returned items whose item key is not in the input.
 */
interface AiPolisher {
    /** 켜져 있을 때만 다듬기를 거쳐요. */
    val enabled: Boolean

    /** 항목 문장을 다듬어요. */
    fun polish(items: List<DraftItem>): List<DraftItem>
}
