// Stands in for the LINE SDK's com.linecorp.linesdk.auth.{LineAuthenticationParams, LineLoginApi, LineLoginResult}
// (not served here): only the members auth/LineLoginProvider.kt calls. Sign-in is not rebuilt: asking for the
// login screen fails with "not available", and any result reads as INTERNAL_ERROR.
package com.linecorp.linesdk.auth

import android.content.Context
import android.content.Intent
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.Scope

class LineAuthenticationParams private constructor(val scopes: List<Scope>) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        fun scopes(s: List<Scope>): Builder = apply { scopes = s }
        fun build(): LineAuthenticationParams = LineAuthenticationParams(scopes)
    }
}

class LineLoginResult(val responseCode: LineApiResponseCode, val lineCredential: LineCredential? = null)

object LineLoginApi {
    fun getLoginIntent(context: Context, channelId: String, params: LineAuthenticationParams): Intent =
        throw IllegalStateException("LINE 로그인을 쓸 수 없음 (대체 SDK)")

    fun getLoginResultFromIntent(intent: Intent?): LineLoginResult = LineLoginResult(LineApiResponseCode.INTERNAL_ERROR)
}
