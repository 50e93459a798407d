/*
 * UsageLog queues tapped events in a LogStore and flushes them as one batch through a send
 * function, returning how many were sent. The consent gate is checked when an event is tapped, not
 * when it is flushed. On a server error the batch stays queued; on 400 it is sent again without
 * events of the newer late kind.
 */
package app.welrerex.record

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UsageLogTest {
    @Test fun onlyEventsLoggedAfterConsentAreSent() = LocalServer().use { s ->
        var consented = false
        // "before" is tapped while the gate is false and is never sent, even after consent is
        // given.
        val log = UsageLog(MemoryLogStore(), gate = { consented })
        log.tap("before")
        consented = true
        log.tap("after")
        assertEquals(1, log.flush { TestOpsApi(s.url, { "tok" }).events(it) })
        val body = s.hits.single().body
        assertTrue(body.contains("\"session_id\":\"${log.sessionId}\"") && body.contains("\"name\":\"after\""))
        assertFalse(body.contains("before"))
        assertEquals(0, log.pending())
    }

    @Test fun keptOnServerErrorAndResentWithoutNewerKindsOn400() = LocalServer().use { s ->
        s.reply(503)
        s.reply(400)
        val log = UsageLog(MemoryLogStore())
        val send = { b: EventBatchReq -> TestOpsApi(s.url, { "tok" }).events(b) }
        log.tap("a")
        log.late("standby", 60_000)
        // The 503 sends nothing and keeps both events.
        assertEquals(0, log.flush(send))
        assertEquals(2, log.pending())
        assertEquals(2, log.flush(send))
        // Three hits: the 503, the 400 that still carried the late event, and a resend without it.
        assertEquals(3, s.hits.size)
        assertTrue(s.hits[1].body.contains("\"kind\":\"late\""))
        assertFalse(s.hits[2].body.contains("\"kind\":\"late\""))
        assertEquals(0, log.pending())
    }
}
