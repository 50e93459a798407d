package app.welrerex.net

import kotlinx.serialization.Serializable

/** 应用登录入参。 */
@Serializable
data class AppLoginBody(val token: String)
