package app.welrerex.session

import kotlinx.serialization.Serializable

/** 로그인한 계정의 세션. */
@Serializable
data class Session(val token: String, val userId: String, val provider: String, val name: String)
