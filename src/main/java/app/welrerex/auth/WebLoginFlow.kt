package app.welrerex.auth

import app.welrerex.net.CareApi
import app.welrerex.net.SessionDto

/**
 * 앱 웹 로그인(구글/애플) 흐름. 시작한 로그인 하나를 기억했다가,
 * 돌아온 주소의 code를 [WebWindowLogin]으로 세션과 교환한다.
 */
class WebLoginFlow(
    private val loginWindow: WebWindowLogin,
) {
    /** 기다리는 로그인. 다른 스레드에서도 읽으므로 @Volatile. */
    @Volatile
    private var pending: WebWindowLogin.Pending? = null

    /** 기다리는 로그인이 있는지. */
    val waiting: Boolean
        get() = pending != null

    /** 새 로그인을 시작하고 브라우저로 열 시작 주소를 돌려준다. 앞서 기다리던 로그인은 대체된다. */
    fun start(provider: String): String {
        val p = loginWindow.begin(provider)
        pending = p
        return p.startUrl
    }

    /**
     * 돌아온 주소를 검증해 세션으로 교환한다.
     * 기다리는 로그인이 없거나 우리 서버의 돌아오는 주소가 아니면 [LoginReturnRejected]를 던진다.
     * 검증을 통과하면 교환 전에 기다리는 로그인을 비운다.
     */
    suspend fun complete(api: CareApi, returned: String): SessionDto {
        val p = pending ?: throw LoginReturnRejected("기다리는 로그인이 없음")
        val code = loginWindow.codeFrom(returned)
            ?: throw LoginReturnRejected("우리 서버의 돌아오는 주소가 아님")
        pending = null
        return loginWindow.finish(api, p, code)
    }

    /**
     * 기다리는 로그인을 버린다.
     * @return 버린 로그인이 있었으면 true
     */
    fun cancel(): Boolean {
        val done = pending != null
        pending = null
        return done
    }
}
