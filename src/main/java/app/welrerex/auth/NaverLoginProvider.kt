/*
 * Wraps the Naver SDK's callback login in a suspend call that returns the access token.
 * obtainToken initializes the SDK with the client credentials on every call, then requests login
 * and resumes the coroutine from whichever callback fires.
 */
package app.welrerex.auth

import android.app.Activity
import com.navercorp.nid.NidOAuth
import com.navercorp.nid.oauth.util.NidOAuthCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** 네이버 SDK 초기화 후 액세스 토큰 획득(콜백 기반 → suspend 변환). */
class NaverLoginProvider(
    private val clientId: String,
    private val clientSecret: String,
    private val clientName: String = "케어도사",
) : LoginProvider {
    override val name = "naver"

    override suspend fun obtainToken(activity: Activity): String {
        NidOAuth.initialize(activity, clientId, clientSecret, clientName)
        return suspendCancellableCoroutine { cont ->
            NidOAuth.requestLogin(activity, object : NidOAuthCallback {
                override fun onSuccess() {
                    val t = NidOAuth.accessToken
                    // A success callback with a null or empty token is treated as a failure, not
                    // returned.
                    if (t.isNullOrEmpty()) cont.resumeWithException(IllegalStateException("네이버 토큰이 비어 있음"))
                    else cont.resume(t)
                }

                override fun onFailure(httpStatus: String, message: String) {
                    // httpStatus is dropped, and only the SDK message reaches the exception.
                    cont.resumeWithException(IllegalStateException("네이버 로그인 실패: $message"))
                }
            })
        }
    }
}
