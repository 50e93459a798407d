// Stands in for the Kakao SDK's com.kakao.sdk.user.UserApiClient (not served here). Only the members
// auth/KakaoLoginProvider.kt calls. No KakaoTalk app, and account login answers "not available".
package com.kakao.sdk.user

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken

class UserApiClient private constructor() {
    fun isKakaoTalkLoginAvailable(context: Context): Boolean = false

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) =
        callback(null, IllegalStateException(NOT_AVAILABLE))

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) =
        callback(null, IllegalStateException(NOT_AVAILABLE))

    companion object {
        val instance: UserApiClient by lazy { UserApiClient() }
        private const val NOT_AVAILABLE = "카카오 로그인을 쓸 수 없음 (대체 SDK)"
    }
}
