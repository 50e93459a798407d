package app.welrerex.record

import app.welrerex.draft.AutoPick
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.MemoLine
import app.welrerex.draft.VoiceNumbers

/** 남긴 메모 한 개가 항목에 들어맞는지와 교정이 불확실한지. */
data class MemoScore(
    val inField: Boolean,
    val unsure: Boolean,
) {
    /** 항목에 들어맞고 확실하면 true. */
    val known: Boolean get() = inField && !unsure

    companion object {
        /** 텍스트 항목은 제외하고, 하나라도 고를 게 나오면 들어맞은 것으로 친다 — 식사 항목은 live 첫 값을 기본으로 쓴다. */
        fun of(text: String, book: ChoiceBook, hour: Int? = null): MemoScore {
            // Number normalization runs before typo fixes, so typo lists see normalized text.
            val (fixed, unsure) = CareWords.fixAll(
                VoiceNumbers.normalize(text.trim()),
                CareWords.compile(book.typos),
            )
            val line = listOf(MemoLine(fixed, hour, true))
            // Text left blank after fixing is never in field, though unsure may still be true.
            val inField = fixed.isNotBlank() && book.items.any { (id, b) ->
                if (b.kind == "text") return@any false
                // Only the meal item gets a fallback, its first live value.
                val picked = if (id == book.setup.meal.item) {
                    AutoPick.from(b, line, book.words) { b.live.firstOrNull() }
                } else {
                    AutoPick.from(b, line, book.words) { null }
                }
                // An explicit none still counts as a match.
                picked.rows.isNotEmpty() || picked.snacks.isNotEmpty() || picked.none
            }
            return MemoScore(inField, unsure)
        }
    }
}
