package app.welrerex.auth

import app.welrerex.net.CareApi
import app.welrerex.net.SessionDto
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * 브라우저 창으로 여는 구글/애플 로그인. 임시 PKCE verifier를 만들어 그 S256 challenge를
 * 시작 주소에 싣고, 돌아온 ?code=를 그 verifier와 함께 서버에서 세션으로 교환한다.
 */
class WebWindowLogin(
    private val serverBase: String,
    private val random: SecureRandom = SecureRandom(),
) {
    /** 새 verifier를 만들고 그 challenge를 실은 공급자 시작 주소와 묶어 돌려준다. */
    fun begin(provider: String): Pending {
        val verifier = ByteArray(32).also { random.nextBytes(it) }.let { b64url(it) }
        val challenge = challengeOf(verifier) // S256(verifier)
        val url = "${serverBase.trimEnd('/')}/auth/$provider/start?app_challenge=" +
            URLEncoder.encode(challenge, "UTF-8")
        return Pending(provider, verifier, url)
    }

    /**
     * 돌아온 주소가 이 서버의 /app/login-done이고 code가 형식에 맞을 때만 그 code를 돌려준다.
     * 그 밖에는 null.
     */
    fun codeFrom(returned: String): String? {
        val u = runCatching { URI(returned) }.getOrNull() ?: return null
        val base = runCatching { URI(serverBase.trimEnd('/')) }.getOrNull() ?: return null
        // 스킴·호스트·포트가 이 서버와 같아야 한다.
        if (u.scheme != base.scheme || u.host != base.host || u.port != base.port) return null
        if (u.path != "/app/login-done") return null
        // 쿼리에서 code 값을 찾는다.
        val code = u.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == "code" }?.getOrNull(1)
        return code?.takeIf { it.matches(CODE_RE) }
    }

    /** code와 verifier를 서버에서 세션으로 교환한다. */
    suspend fun finish(api: CareApi, p: Pending, code: String): SessionDto =
        api.appLoginExchange(p.provider, code, p.verifier)

    /** 시작한 로그인 하나: 공급자, verifier, 시작 주소. */
    class Pending(val provider: String, val verifier: String, val startUrl: String)

    companion object {
        private val CODE_RE = Regex("[A-Za-z0-9._~-]{16,128}")

        /** verifier의 S256 challenge(SHA-256 후 패딩 없는 base64url). */
        fun challengeOf(verifier: String): String =
            b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

        /** 패딩 없는 base64url 인코딩. */
        private fun b64url(b: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }
}
