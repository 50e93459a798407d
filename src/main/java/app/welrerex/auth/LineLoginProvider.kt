/*
 * Turns the LINE SDK's activity-result login flow into a suspend call that returns an access
 * token. obtainToken registers a one-shot launcher under a fresh random key, launches the login
 * intent and resumes the coroutine from the result callback. The launcher is unregistered either
 * when the result arrives or when the coroutine is cancelled.
 */
package app.welrerex.auth

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * LINE 토큰 획득. 결과 수신에 `ActivityResultRegistry` 를 쓰므로
 * 넘겨받는 `Activity` 는 `ComponentActivity` 여야 한다.
 * 등록 키에 `UUID` 를 붙여 재호출 시 키 충돌을 피한다.
 */
class LineLoginProvider(private val channelId: String) : LoginProvider {
    override val name = "line"

    override suspend fun obtainToken(activity: Activity): String {
        // An Activity that is not a ComponentActivity fails here with ClassCastException before
        // any login starts.
        val act = activity as ComponentActivity
        val params = LineAuthenticationParams.Builder()
            .scopes(listOf(Scope.PROFILE, Scope.OPENID_CONNECT))
            .build()
        return suspendCancellableCoroutine { cont ->
            lateinit var launcher: ActivityResultLauncher<Intent>
            // Declared lateinit so the result callback can unregister its own launcher, and the
            // random key keeps repeated calls from colliding.
            launcher = act.activityResultRegistry.register(
                "line-login-${UUID.randomUUID()}",
                ActivityResultContracts.StartActivityForResult(),
            ) { res ->
                launcher.unregister()
                val result = LineLoginApi.getLoginResultFromIntent(res.data)
                when (result.responseCode) {
                    LineApiResponseCode.SUCCESS -> {
                        // A SUCCESS response with no token string still fails, so callers never
                        // receive null.
                        result.lineCredential?.accessToken?.tokenString?.let { cont.resume(it) }
                            ?: cont.resumeWithException(IllegalStateException("LINE 토큰이 비어 있음"))
                    }
                    LineApiResponseCode.CANCEL -> cont.resumeWithException(LoginCancelled(name))
                    else -> cont.resumeWithException(IllegalStateException("LINE 로그인 실패: ${result.responseCode}"))
                }
            }
            // Set up before launch, so a cancelled login also frees the registry entry.
            cont.invokeOnCancellation { launcher.unregister() }
            launcher.launch(LineLoginApi.getLoginIntent(act, channelId, params))
        }
    }
}
