package app.welrerex.auth

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * 구글 소셜 로그인 (Sign in with Google, Credential Manager) — 1회성 ID 토큰 획득.
 * serverClientId = 외부에서 주입받는 구글 서버 클라이언트 ID.
 */
class GoogleLoginProvider(
    private val serverClientId: String,
) : LoginProvider {
    override val name: String = "google"

    override suspend fun obtainToken(activity: Activity): String {
        // Filtering is off, so every Google account on the device is offered, not only accounts
        // that already signed in to this app.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val cm = CredentialManager.create(activity)
        // 취소 시 GetCredentialCancellationException 발생.
        val response = cm.getCredential(activity, request)
        // Throws if the returned credential data is not a Google ID token.
        val cred = GoogleIdTokenCredential.createFrom(response.credential.data)
        return cred.idToken
    }
}
