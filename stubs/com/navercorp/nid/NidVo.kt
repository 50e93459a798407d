// Stands in for the Naver login SDK's value types com.navercorp.nid.oauth.domain.vo.{LoginInfo, NidOAuth, Token}
// (not served here): only the members src/main/java/com/navercorp/.../usecase/Login.kt reads or builds.
package com.navercorp.nid.oauth.domain.vo

import com.navercorp.nid.core.data.errorcode.NidOAuthErrorCode

class LoginInfo(val oauthCode: String?, val oauthState: String?, val errorCode: String?, val errorDesc: String?)

class NidOAuth(
    val isOAuthInterrupted: Boolean,
    val isOAuthSuccess: Boolean,
    val error: NidOAuthErrorCode,
    val errorDescription: String?,
    val accessToken: String?,
    val refreshToken: String?,
    val expiresIn: Long,
)

class Token(val accessToken: String?, val refreshToken: String?, val error: NidOAuthErrorCode, val errorDescription: String?)
