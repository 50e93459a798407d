package app.welrerex.draft

/**
 * 한국어 음성 숫자 정규화.
 *
 * 고유어·한자어 수사를 단위와 함께 아라비아 숫자로 바꾼다.
 */
object VoiceNumbers {

    private val NATIVE = mapOf("한" to 1, "두" to 2, "세" to 3, "네" to 4, "다섯" to 5,
        "여섯" to 6, "일곱" to 7, "여덟" to 8, "아홉" to 9, "열" to 10)
    private val DIGIT = mapOf('일' to 1, '이' to 2, '삼' to 3, '사' to 4, '오' to 5,
        '육' to 6, '칠' to 7, '팔' to 8, '구' to 9)
    private const val TENS = "백|[이삼사오육칠팔구]?십[일이삼사오육칠팔구]?"

    /**
     * The lookbehind stops a numeral inside a longer word from matching. "두 번" becomes "2번", and
     * the space is dropped.
     */
    private val nativeRe = Regex("(?<![가-힣])(한|두|세|네|다섯|여섯|일곱|여덟|아홉|열)\\s*(번|회|칸|시간|명|개)")
    private val tensBareRe = Regex("(?<![가-힣])([이삼사오육칠팔구]십[일이삼사오육칠팔구]?)(?=\\s|$)")
    private val oneRe = Regex("(?<![가-힣])([일이삼사])\\s*회(?![가-힣])")
    private val percentRe = Regex("(\\d)\\s*(?:퍼센트|프로)")
    private val joinRe = Regex("(\\d)\\s+(분|회|번|칸|%)")

    /**
     * "이십삼" gives 23, "십오" gives 15, "십" gives 10, "백" gives 100.
     */
    private fun sino(s: String): Int {
        if (s == "백") return 100
        val i = s.indexOf('십')
        val t = if (i > 0) DIGIT.getValue(s[i - 1]) else 1
        val u = if (i < s.length - 1) DIGIT.getValue(s[i + 1]) else 0
        return t * 10 + u
    }

    fun normalize(text: String): String {
        var t = nativeRe.replace(text) { "${NATIVE.getValue(it.groupValues[1])}${it.groupValues[2]}" }
        // This runs after the native pass, so unit-tagged Sino numbers convert before bare tens.
        t = Regex("(?<![가-힣])($TENS)\\s*(분|퍼센트|프로|%|회|번)").replace(t) { "${sino(it.groupValues[1])}${it.groupValues[2]}" }
        t = tensBareRe.replace(t) { sino(it.groupValues[1]).toString() }
        // Only 일–사 before 회 convert, so "삼 회" becomes "3회".
        // 회 must end the word, so "일회용" and "사회복지사" stay as they are.
        t = oneRe.replace(t) { "${DIGIT.getValue(it.groupValues[1][0])}회" }
        t = percentRe.replace(t, "$1%")
        // "30 분" becomes "30분", so numbers and units end up joined.
        return joinRe.replace(t, "$1$2")
    }
}
