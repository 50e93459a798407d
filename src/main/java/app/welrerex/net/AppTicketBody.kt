package app.welrerex.net

import kotlinx.serialization.Serializable

/** code 교환 요청 본문. */
@Serializable
data class AppTicketBody(val code: String, val verifier: String)
