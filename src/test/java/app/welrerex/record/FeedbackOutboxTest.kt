/*
 * FeedbackOutbox.submit passes a request to a send function that yields an HTTP status, and maps
 * 200 to SENT, 400 to REFUSED, 404 to GONE, and 503 or a thrown exception to QUEUED. Only QUEUED
 * requests stay in items(), in arrival order. flush sends queued items in order, stops at the
 * first one that queues again, and returns a count per result.
 */
package app.welrerex.record

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedbackOutboxTest {
    private fun req(t: String) = FeedbackReq("confirm", "confirm", text = t, session_id = "session-1")

    @Test fun submitResultFollowsTheStatus() = LocalServer().use { s ->
        val api = TestOpsApi(s.url, { "tok" })
        val box = FeedbackOutbox(MemoryLogStore())
        listOf(200, 400, 404, 503).forEach { s.reply(it) }
        // Each submit takes the next queued status in order.
        val got = (1..4).map { box.submit(req("t$it"), api::feedbackStatus) }
        assertEquals(listOf(FeedbackResult.SENT, FeedbackResult.REFUSED, FeedbackResult.GONE, FeedbackResult.QUEUED), got)
        assertEquals(FeedbackResult.QUEUED, box.submit(req("t5")) { throw IOException("offline") })
        assertEquals(listOf("t4", "t5"), box.items().map { it.text })
        assertTrue(s.hits[0].body.contains("\"session_id\":\"session-1\""))
    }

    @Test fun flushStopsAtTheFirstQueuedAndKeepsOrder() = LocalServer().use { s ->
        val api = TestOpsApi(s.url, { "tok" })
        val box = FeedbackOutbox(MemoryLogStore())
        box.put(req("a"))
        box.put(req("b"))
        s.reply(503)
        // Both items stay queued, in order, after the first 503, and no result is counted.
        assertEquals(emptyMap<FeedbackResult, Int>(), box.flush(send = api::feedbackStatus))
        assertEquals(2, box.pending())
        val late = mutableListOf<String?>()
        // The first argument is called for each item sent; the server now answers its default 200.
        assertEquals(mapOf(FeedbackResult.SENT to 2), box.flush({ f, _ -> late += f.text }, api::feedbackStatus))
        assertEquals(listOf("a", "b"), late)
        assertEquals(0, box.pending())
    }
}
