package app.welrerex.record

import kotlinx.serialization.Serializable

/** 방 정보 응답(등장 시) */
@Serializable
data class RoomInfo(
    val kind: String,
    val keep_days: Int? = null,
)
