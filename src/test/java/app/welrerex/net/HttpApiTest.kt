/*
 * Runs HttpApi against LocalServer, queueing replies in the order the client will ask for them and
 * checking the requests kept in hits. A successful upload takes three requests: get an upload URL,
 * send the bytes to that storage URL, then complete with the ticket. When the first request
 * answers 501, the client posts straight to /files instead. A second test checks that error
 * statuses become ApiException with a retryable flag, and that a session-token response header
 * reaches the renewal callback.
 */
package app.welrerex.net

import app.welrerex.record.LocalServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpApiTest {
    @Test fun uploadGoesThroughStorageOrFallsBackOn501() = LocalServer().use { s ->
        val api = HttpApi(s.url, { "tok" })
        s.reply(200, """{"key":"k1","url":"${s.url}store/k1","ticket":"t1"}""")
        s.reply(200)
        s.reply(200, """{"key":"k1","contentType":"image/jpeg","size":3}""")
        assertEquals("k1", runBlocking { api.upload(byteArrayOf(1, 2, 3), "image/jpeg") }.key)
        assertEquals(listOf("/files/upload-url", "/store/k1", "/files/complete"), s.hits.map { it.path })
        // The request to the storage URL carries no authorization header.
        assertNull(s.hits[1].headers["authorization"])
        assertTrue(s.hits[0].body.contains("\"size\":3") && s.hits[2].body.contains("\"ticket\":\"t1\""))
        // A 501 not_implemented from the upload-URL request makes the second upload fall back to a
        // single POST.
        s.reply(501, """{"error":{"code":"not_implemented","message":"없음"}}""")
        s.reply(200, """{"key":"k2","contentType":"image/jpeg","size":3}""")
        assertEquals("k2", runBlocking { api.upload(byteArrayOf(1, 2, 3), "image/jpeg") }.key)
        assertEquals("/files", s.hits.last().path)
    }

    @Test fun errorsMapToApiExceptionAndRenewalIsPassedOn() = LocalServer().use { s ->
        var renewed: String? = null
        val api = HttpApi(s.url, { "tok" }, { t, _ -> renewed = t })
        // The x-session-token header on any response is passed as the first argument of the
        // renewal callback.
        s.reply(200, """{"accepted":2}""", "x-session-token" to "new")
        assertEquals(2, runBlocking { api.reportErrors(emptyList()) })
        assertEquals("new", renewed)
        s.reply(409, """{"error":{"code":"conflict","message":"충돌"}}""")
        // A non-JSON 502 body has no error code, so it maps to EDGE_UNAVAILABLE and counts as
        // retryable, while 409 conflict does not.
        s.reply(502, "<html>")
        val e1 = runCatching { runBlocking { api.me() } }.exceptionOrNull() as ApiException
        val e2 = runCatching { runBlocking { api.me() } }.exceptionOrNull() as ApiException
        assertEquals(409 to "conflict", e1.status to e1.code)
        assertFalse(e1.isRetryable())
        assertEquals(502 to EDGE_UNAVAILABLE, e2.status to e2.code)
        assertTrue(e2.isRetryable())
    }
}
