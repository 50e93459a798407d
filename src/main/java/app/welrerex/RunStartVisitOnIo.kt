/*
 * Passes the io runner a block that calls invokeStartVisit with startVisit.
 */
package app.welrerex

suspend fun runStartVisitOnIo(io: suspend (suspend () -> Unit) -> Unit, startVisit: suspend () -> Unit) {
    io { invokeStartVisit(startVisit) }
}
