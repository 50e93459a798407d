package app.welrerex.record

import kotlinx.serialization.Serializable

/** A feedback/rating payload. */
@Serializable
data class FeedbackReq(
    val screen: String,
    val kind: String,
    val text: String? = null,
    val stars: Int? = null,
    val survey: Survey? = null,
    val session_id: String? = null,
    val record_id: String? = null,
    val id: String? = null,
)
