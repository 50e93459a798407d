// Stands in for the Naver login SDK's entry point com.navercorp.nid.NidOAuth (com.navercorp.nid:oauth, not
// served here). Only what auth/NaverLoginProvider.kt calls. Sign-in is not rebuilt: every login fails
// with "not available".
package com.navercorp.nid

import android.content.Context
import com.navercorp.nid.oauth.util.NidOAuthCallback

object NidOAuth {
    val accessToken: String? get() = null

    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {}

    fun requestLogin(context: Context, callback: NidOAuthCallback) =
        callback.onFailure("", "네이버 로그인을 쓸 수 없음 (대체 SDK)")
}
