package app.welrerex.record

/**
 * talk_end 신호에 실리는 문장 수 요약.
 * 문장 수, inField 문장 수, unsure 문장 수를 센다.
 * All methods share one lock, so value() never reports counts from a half-finished add().
 */
class TalkCount {
    var sentences = 0
        private set
    var inField = 0
        private set
    var unsure = 0
        private set

    @Synchronized
    fun reset() {
        sentences = 0
        inField = 0
        unsure = 0
    }

    @Synchronized
    fun add(s: MemoScore) {
        // Every call counts a sentence, even when neither flag is set.
        sentences++
        if (s.inField) inField++
        if (s.unsure) unsure++
    }

    /** 각 수는 999 에서 자른다. */
    @Synchronized
    fun value(): String =
        "s" + sentences.coerceAtMost(999) + ".k" + inField.coerceAtMost(999) +
            ".u" + unsure.coerceAtMost(999)

    companion object {
        const val NAME = "talk_end"
    }
}
