package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.ApiError
import app.welrerex.record.RoomInfo

/** Fetch one room's info and store it, or store an error message. */
suspend fun loadRoomInfo(
    graph: Graph,
    c: String,
    roomAsked: MutableState<String>,
    roomInfo: MutableState<RoomInfo?>,
    activity: RecordActivity,
    error: MutableState<String?>,
) {
    // The fetch suspends, so a different room may be asked for before it returns.
    val r1 = fetchRoomInfo(graph, c)
    // Ignore the answer if another room has been asked for since.
    if (roomAsked.value != c) return
    // A success does not clear an earlier error message.
    if (r1.isSuccess) { r1.getOrThrow().also { roomInfo.value = it } }
    // Failures that are not ApiError, and ApiError codes not listed below, all show the network
    // message.
    r1.exceptionOrNull()?.also {
        // Pick the message from the API error code.
        error.value =
            activity.getString(
            when (if (it is ApiError) it.code else null) {
                "room_unknown" -> R.string.room_err_unknown
                "rate_limited" -> R.string.room_err_rate
                else -> R.string.err_network
            }
            )
    }
}
