package app.welrerex

import app.welrerex.record.RoomToken

// 보관된 인원과 누적을 되살리고, 실패하면 (0, 0) 으로 둔다.

internal class RestoreCarry(
    private val graph: Graph,
    private val token: RoomToken,
) {
    /**
     * runCatching also catches cancellation; any failure gives (0, 0L).
     */
    suspend operator fun invoke() = runCatching { graph.restoreCarry(token.caregiver_id) }.getOrDefault(0 to 0L)
}
