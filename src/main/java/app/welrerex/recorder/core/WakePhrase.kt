package app.welrerex.recorder.core

/**
 * 호출 문장 보조 — 이름을 음절 단위 문장으로 나누고, 문장 안에서 찾는다.
 */
object WakePhrase {
    val FILLER: List<String> = listOf(
        "도", "다", "사", "야", "아", "영", "민", "엄마", "아빠", "여보",
        "저기", "네", "아니", "이거", "할머니", "어머니", "오늘", "점심",
        "약", "물", "밥", "도시락", "여기", "할", "게", "있어요",
        "은", "는", "이", "가", "을", "를", "에"
    )

    /** 이름을 글자마다 한 칸 띄운 문장으로 바꾼다. 비어 있거나 [syllables]에
     *  없는 글자가 하나라도 있으면 null. */
    fun split(name: String, syllables: Set<String>): String? {
        // Trimming first keeps surrounding spaces from becoming parts.
        val parts = name.trim().map { it.toString() }
        return if (parts.isEmpty() || parts.any { it !in syllables }) {
            null
        } else {
            parts.joinToString(" ")
        }
    }

    /** 공백 경계 기준으로 [phrase]가 [text] 안에 통째로 있는지 본다. */
    fun contains(text: String, phrase: String): Boolean =
        " ${text.trim()} ".contains(" $phrase ")
}
