/*
 * Binds loopback port 0 so the system picks a free port, which url reads back. The handler keeps
 * every request as a Hit and answers with the next reply queued by reply(), oldest first, whatever
 * the path. Tests therefore queue replies in the exact order the client will make its requests.
 */
package app.welrerex.record

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/** Tiny loopback HTTP server for tests: answers queued replies (default 200 "{}") and keeps each request. */
class LocalServer : AutoCloseable {
    class Hit(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    /**
     * Synchronized because the handler runs on the server's threads while the test reads the list.
     */
    val hits: MutableList<Hit> = Collections.synchronizedList(mutableListOf())
    private val replies = ArrayDeque<Triple<Int, String, Array<out Pair<String, String>>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            hits += Hit(ex.requestMethod, ex.requestURI.toString(),
                ex.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }, body)
            // Taken under the same lock reply() uses; an empty queue yields 200 with "{}".
            val (status, text, headers) = synchronized(replies) { replies.removeFirstOrNull() } ?: Triple(200, "{}", arrayOf())
            val bytes = text.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // Length -1 tells HttpServer there is no body; otherwise a fixed length is sent.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun reply(status: Int, body: String = "{}", vararg headers: Pair<String, String>) =
        synchronized(replies) { replies.addLast(Triple(status, body, headers)) }

    /**
     * Stops with no grace period for open exchanges.
     */
    override fun close() = server.stop(0)
}
