package app.welrerex.record

import kotlinx.serialization.Serializable

/** 녹음방 등장 요청 */
@Serializable
data class RoomEnterReq(
    val code: String,
    val phone4: String,
    val mode: String,
    val initial: String? = null,
    val consent: Boolean? = null,
    val name: String? = null,
    val keep_days: Int? = null,
    val device: String? = null,
    val model: String? = null,
)
