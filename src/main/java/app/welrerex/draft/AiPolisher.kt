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

/**
 * AI 결과를 그대로 믿지 않아요.
 *   원본에 있는 항목만 받아들여요
 *   차단어가 든 문장은 빼고, 남은 문장이 없으면 그 항목은 원본 그대로 둬요
 */
fun polishSafely(
    ai: AiPolisher,
    draft: Draft,
    banned: List<String>,
    split: Regex = Regex("(?<=[.!?。])\\s+"),
): Draft {
    if (!ai.enabled) return draft
    // Keyed by item; if two items share a key, the last one wins.
    val original = draft.items.associateBy { it.item }
    // The result follows the polisher's order, and items it omits are absent from the result.
    val out = ai.polish(draft.items)
        .filter { it.item in original }   // 원본에 없는 항목은 버려요
        .map { polished ->
            val kept = split.split(polished.text)
                .map { it.trim() }
                .filter { it.isNotEmpty() && banned.none { b -> b in it } }
            if (kept.isEmpty()) {
                original.getValue(polished.item) // 남은 문장이 없으면 원본 그대로
            } else {
                // evidence 는 원본에서만 가져와요
                polished.copy(
                    text = kept.joinToString(" "),
                    evidence_memo_ids = original.getValue(polished.item).evidence_memo_ids,
                )
            }
        }
    return draft.copy(items = out)
}
