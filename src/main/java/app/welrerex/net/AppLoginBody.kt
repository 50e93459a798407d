package app.welrerex.net

import kotlinx.serialization.Serializable

/** 앱 로그인 요청 본문. */
@Serializable
data class AppLoginBody(val token: String)
