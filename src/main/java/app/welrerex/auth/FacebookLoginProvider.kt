/*
 * Gets a Facebook access token by suspending the coroutine until LoginManager reports the result
 * of a login it starts. Each call makes a new CallbackManager and registers a callback on it
 * before logIn is started, so no result can arrive without a listener. Success resumes with the
 * token string, cancel fails with LoginCancelled, and errors rethrow the FacebookException.
 */
package app.welrerex.auth

import android.app.Activity
import androidx.activity.ComponentActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 페이스북 소셜 로그인 — 1회성 토큰 획득.
 */
class FacebookLoginProvider : LoginProvider {
    override val name: String = "facebook"

    override suspend fun obtainToken(activity: Activity): String {
        // The cast throws ClassCastException for any activity that is not a ComponentActivity.
        val owner = activity as ComponentActivity
        val callbackManager = CallbackManager.Factory.create()
        val lm = LoginManager.getInstance()
        return try {
            suspendCancellableCoroutine { cont ->
                lm.registerCallback(
                    callbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) {
                            cont.resume(result.accessToken.token)
                        }
                        override fun onCancel() {
                            cont.resumeWithException(LoginCancelled(name))
                        }
                        override fun onError(error: FacebookException) {
                            cont.resumeWithException(error)
                        }
                    },
                )
                // 기본 프로필(public_profile) 권한만 요청.
                lm.logIn(owner, callbackManager, listOf("public_profile"))
            }
        } finally {
            // Runs after success, failure or coroutine cancellation, so the shared LoginManager
            // keeps no callback from this call.
            lm.unregisterCallback(callbackManager)
        }
    }
}
