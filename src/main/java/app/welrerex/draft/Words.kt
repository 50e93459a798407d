package app.welrerex.draft

import kotlinx.serialization.Serializable

/** Labels used in spoken text: [other], [none], and [hour], a format taking
 * a number of hours. */
@Serializable
data class Words(
    val other: String = "기타",
    val none: String = "없음",
    val hour: String = "%d시",
)
