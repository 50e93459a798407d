package app.welrerex.recorder.core

/**
 * 호출 이름 검사 — 사람이 직접 고른 이름이 쓸 만한지 오류와 경고로 알려 준다.
 */
object WakeName {

    const val MAX_LEN = 6
    const val DEFAULT = "도사야"

    /** 흔한 대화어 — 호출 이름으로 쓰면 일상 대화에 자주 걸린다. 이름 그대로,
     *  또는 끝의 "야"/"아"를 뗀 형태가 여기 있으면 경고한다. */
    val COMMON: Set<String> = setOf(
        // 부름말
        "엄마", "엄마야", "아빠", "아빠야", "여보", "여보야", "할머니",
        "할아버지", "어머니", "아버지", "어머님", "아버님", "선생님",
        "자기야", "애기야", "아가", "아가야", "저기요", "여기요",
        "얘야", "언니", "언니야", "오빠", "오빠야", "누나", "누나야",
        "형", "형아", "이모", "이모야", "삼촌", "고모", "할매", "할배",
        "아이고", "어머",
        // 응답·감탄사
        "네", "예", "응", "아니", "그래", "그래요", "됐어", "잠깐",
        // 지시어
        "여기", "저기", "이거", "그거",
        // 흔한 사물
        "밥", "물", "약"
    )

    /** 추천 이름 — 사람 이름 모양 검사에서 뺀다. */
    val SUGGESTED: Set<String> = setOf("도사야", "지니야", "미니야")

    /**
     * 3~4글자이고 끝 음절이 호칭 어미(님·씨, 받침 있는 음절 뒤 아·이,
     * 받침 없는 음절 뒤 야)면 사람 이름처럼 보인다고 본다.
     */
    fun looksLikePersonName(name: String): Boolean {
        if (name.length !in 3..4 || name in SUGGESTED) return false
        // The syllable before the honorific ending, e.g. '수' in "민수야", which has no final
        // consonant, so "민수야" counts as a name.
        val beforeEnding = name[name.lastIndex - 1]
        // Only precomposed syllables U+AC00..U+D7A3 are tested, and index mod 28 is the
        // final-consonant slot, where 0 means none.
        val hasFinalConsonant = beforeEnding in '\uAC00'..'\uD7A3' &&
            (beforeEnding.code - 0xAC00) % 28 != 0
        return when (name.last()) {
            '님', '씨' -> true
            '아', '이' -> hasFinalConsonant
            '야' -> !hasFinalConsonant
            else -> false
        }
    }

    fun check(raw: String): NameCheck {
        val name = raw.trim()
        val errors = mutableListOf<NameIssue>()
        val warnings = mutableListOf<NameIssue>()
        when {
            name.isEmpty() -> errors += NameIssue.EMPTY
            // '가'..'힣' covers only precomposed syllables, so spaces, digits, Latin letters and
            // standalone jamo all fail here.
            name.any { it !in '가'..'힣' } -> errors += NameIssue.NOT_HANGUL  // 자모 단독(ㅋㅋ)도 탈락
            name.length > MAX_LEN -> errors += NameIssue.TOO_LONG
        }
        if (errors.isEmpty()) {
            if (name.length <= 2) warnings += NameIssue.SHORT
            // "엄마야" reduces to "엄마" and "형아" to "형", so vocative forms of a listed word also warn.
            if (name in COMMON ||
                name.removeSuffix("야").removeSuffix("아") in COMMON
            ) {
                warnings += NameIssue.COMMON
            } else if (looksLikePersonName(name)) {
                warnings += NameIssue.FAMILIAR
            }
        }
        return NameCheck(name, errors, warnings)
    }
}
