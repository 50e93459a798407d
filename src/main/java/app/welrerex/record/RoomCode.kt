package app.welrerex.record

import java.text.Normalizer

// 방 코드 양식: 영대문자·숫자 8자, 또는 '테스트' + 숫자.
// 정규화 순서 norm ≡ NFKC→공백제거→대문자.
object RoomCode {
    private val RANDOM8 = Regex("^[A-Z0-9]{8}$")
    /**
     * Suffix runs 1–9999 with no leading zero; "테스트01" fails.
     */
    private val KOREAN = Regex("^테스트[1-9][0-9]{0,3}$")
    private val SPACES = Regex("[\\s\\p{Z}]+")

    const val TYPING_MAX = 16
    const val DEFAULT_ROOM = "테스트1"
    const val DEFAULT_LABEL = "테스트"

    fun norm(raw: String): String {
        val nfkc = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        // Uppercasing follows NFKC, so "ａｂ 1２" becomes "AB12".
        return SPACES.replace(nfkc, "").uppercase()
    }

    fun ok(raw: String): Boolean {
        val code = norm(raw)
        return RANDOM8.matches(code) || KOREAN.matches(code)
    }

    fun isKorean(raw: String): Boolean = KOREAN.matches(norm(raw))

    // 입력 중 라이브 양식: 개행 제거 + 16자 절단(대소문자·NFKC 그대로).
    fun typing(s: String): String =
        s.replace("\n", "").replace("\r", "").take(TYPING_MAX)

    // 초대 딥링크 세그먼트: 정규화(NFKC·공백제거·대문자) + 길이 절단만(ok() 양식 검증은 하지 않는다).
    fun fromLink(raw: String?): String = norm(raw ?: "").take(TYPING_MAX)

    // 외부 입력의 정규화: 양식 통과시 그 값, 아니면 기본 방.
    fun resolve(link: String?): String {
        val code = norm(link ?: "")
        // Null, blank or malformed input falls back to the default room.
        return if (ok(code)) code else DEFAULT_ROOM
    }

    // 방 라벨: 기본 방은 '테스트'로 표시.
    fun label(code: String): String = when (norm(code)) {
        // Only the default room gets the bare label.
        DEFAULT_ROOM -> DEFAULT_LABEL
        else -> norm(code)
    }
}
