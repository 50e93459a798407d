package app.welrerex.ui

import java.text.Normalizer

object RoomName {
    private val OK = Regex("^[A-Za-z0-9가-힣 ]{1,12}$")  // 한글 가-힣 완성형 범위
    /**
     * NFC comes first, so decomposed jamo become syllables that the 가-힣 range accepts.
     */
    fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFC).replace(Regex("\\s+"), " ").trim()
    fun ok(s: String) = OK.matches(norm(s))
    // 입력 중 정리 — 줄바꿈을 빼고 길이를 제한한다(최종 검사는 norm()·OK).
    fun typing(s: String) = s.replace("\n", "").take(14)  // 12자 + 조합 중 글자 여유
}
