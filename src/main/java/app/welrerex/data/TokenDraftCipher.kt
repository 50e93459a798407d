package app.welrerex.data

import app.welrerex.session.TokenCipher

/** [TokenCipher] 위의 [DraftCipher]. 본문 앞에 AAD를 붙여 암호화하고 `d1:` 접두로 감싼다.
 *  [destroy] 뒤에는 더 이상 열 수 없다. */
internal class TokenDraftCipher(private val c: TokenCipher) : DraftCipher {
    private var gone = false
    override fun seal(plain: String, aad: String): String = DRAFT_PREFIX + c.encrypt("$aad\u0000$plain")
    override fun open(box: String, aad: String): String {
        check(!gone) { "초안 열쇠가 없음(지워짐)" }
        val r = c.decrypt(box.removePrefix(DRAFT_PREFIX))
        require(r.startsWith("$aad\u0000")) { "다른 칸의 초안" } // 행을 바꿔 끼운 시도를 거부(전치 방지)
        return r.removePrefix("$aad\u0000")
    }
    override fun destroy() { gone = true }
}
