// Stands in for the Naver login SDK's com.navercorp.nid.oauth.domain.repository.OAuthRepository (not served
// here): only the members src/main/java/com/navercorp/.../usecase/Login.kt calls. Nothing implements it here.
package com.navercorp.nid.oauth.domain.repository

import com.navercorp.nid.oauth.domain.vo.NidOAuth

interface OAuthRepository {
    val clientId: String?
    val clientSecret: String?
    val refreshToken: String?

    suspend fun requestAccessToken(
        clientId: String, clientSecret: String, oauthState: String, oauthCode: String, locale: String,
    ): NidOAuth

    suspend fun requestRefreshToken(clientId: String, clientSecret: String, refreshToken: String, locale: String): NidOAuth

    fun saveOAuthCode(code: String?)
    fun saveOAuthState(state: String?)
    fun saveLastErrorInfo(errorCode: String?, errorDesc: String?)
    fun saveOAuthResult(oauthResult: NidOAuth)
    fun saveAccessToken(accessToken: String?)
    fun saveAccessTokenExpiresAt(expiresAt: Long)
}
