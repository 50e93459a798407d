package app.welrerex.net

import kotlinx.serialization.Serializable

/** 票据兑换入参。 */
@Serializable
data class AppTicketBody(val code: String, val verifier: String)
