package app.welrerex.draft

/**
 * "기타" 칸의 직접 쓴 답을 믿고 쓸 만하냐.
 *
 * 음성으로 받은 텍스트는 잘못 받아 적혔을 수 있다. 의심되면 통째로 버리게 만든다.
 */
object OtherText {

    // 같은 글자가 네 번 이상 이어지는 부분
    private val RUN = Regex("(.)\\1{3,}")

    /** 저장할 답의 최대 길이. */
    const val MAX = 60

    /** [confidence]가 이 아래면 믿기 어렵다고 본다. */
    const val LOW = 0.5f

    /**
     * 글자·숫자만 남겨 너무 짧거나, 한 글자만 반복되거나, 한글·숫자가 아닌 글자가 절반을 넘거나,
     * 인식 신뢰도가 [LOW]보다 낮으면 이상한 답으로 본다.
     *
     * @return true면 믿기 어려운 답이다
     */
    fun odd(text: String, confidence: Float? = null): Boolean {
        // Spaces and punctuation are dropped before every check, so "a b!" counts as two
        // characters and is odd.
        val k = buildString { for (c in text) if (c.isLetterOrDigit()) append(c) }
        if (k.length <= 2) return true
        if (k.toSet().size == 1 || RUN.containsMatchIn(k)) return true
        val foreign = k.count { it !in '\uAC00'..'\uD7A3' && !it.isDigit() }
        // Only Hangul syllables and digits count as native: "abc12" has 3 of 5 foreign, so it is
        // odd.
        if (foreign * 2 > k.length) return true
        return confidence != null && confidence >= 0f && confidence < LOW
    }

    /** 저장될 값. 앞뒤 공백을 없애고 [MAX]자로 자른다. */
    fun clean(text: String): String = text.trim().take(MAX)
}
