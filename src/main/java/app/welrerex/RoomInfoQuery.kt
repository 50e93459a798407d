/*
 * Fetches room info for a code, with failures captured in a Result.
 */
package app.welrerex

internal class RoomInfoQuery(
    private val graph: Graph,
    private val code: String,
) {
    suspend operator fun invoke() = runCatching { graph.testOps.roomInfo(code) }
}
