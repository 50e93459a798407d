/*
 * Gets a Kakao access token, trying KakaoTalk app login first and account login otherwise, by
 * turning the SDK's callbacks into a suspending call. Both paths end in the shared handler done,
 * which resumes the coroutine once: a token gives its access token, a Cancelled ClientError gives
 * LoginCancelled, any other error is rethrown, and a null token with no error becomes
 * IllegalStateException.
 */
package app.welrerex.auth

import android.app.Activity
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 카카오 소셜 로그인 — 1회성 토큰 획득.
 */
class KakaoLoginProvider(
    private val nativeAppKey: String,
) : LoginProvider {
    override val name: String = "kakao"

    override suspend fun obtainToken(activity: Activity): String {
        // The SDK is initialised with the injected key on every call, before UserApiClient is
        // used.
        KakaoSdk.init(activity.applicationContext, nativeAppKey)
        val client = UserApiClient.instance
        return suspendCancellableCoroutine { cont ->
            val done: (OAuthToken?, Throwable?) -> Unit = { token, error ->
                when {
                    token != null -> cont.resume(token.accessToken)
                    error is ClientError && error.reason == ClientErrorCause.Cancelled ->
                        cont.resumeWithException(LoginCancelled(name))
                    error != null -> cont.resumeWithException(error)
                    else -> cont.resumeWithException(IllegalStateException("카카오 토큰이 비어 있음"))
                }
            }
            when {
                // 카카오톡 앱으로 로그인 — 사용할 수 없으면 계정(웹) 로그인으로 대체.
                client.isKakaoTalkLoginAvailable(activity) ->
                    client.loginWithKakaoTalk(activity) { token, error ->
                        // 사용자가 카톡 로그인 도중 취소하면 계정 로그인으로 넘기지 않고 취소 처리.
                        if (error != null &&
                            (error !is ClientError || error.reason != ClientErrorCause.Cancelled)
                        ) {
                            // Any app-login failure other than a user cancel, including a
                            // non-ClientError, retries with account login, and only that second
                            // result reaches done.
                            client.loginWithKakaoAccount(activity, callback = done)
                        } else {
                            done(token, error)
                        }
                    }
                else -> client.loginWithKakaoAccount(activity, callback = done)
            }
        }
    }
}
