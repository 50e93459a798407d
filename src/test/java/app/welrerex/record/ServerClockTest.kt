/*
 * Checks ServerClock, which keeps a skew between the server's Date header and the device clock so
 * nowMs follows server time. The first test sets the device clock two minutes slow and lets a real
 * request observe the header. The second test feeds readings to observe directly, which returns
 * true only when it changes the skew. Gaps of 10 s or 20 s read as zero skew, a 60 s gap is taken,
 * a further 15 s change is ignored, and unparseable or years-off readings are refused.
 */
package app.welrerex.record

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerClockTest {
    /**
     * ServerClock is shared state, so it is reset after each test.
     */
    @After fun reset() = ServerClock.reset()

    @Test fun skewComesFromTheServerDateHeader() = LocalServer().use { s ->
        var heard = 0L
        ServerClock.onChange = { heard = it }
        ServerClock.deviceNowMs = { System.currentTimeMillis() - 120_000 } // phone two minutes slow
        s.reply(200, """{"phase":"open"}""")
        assertEquals("open", TestOpsApi(s.url, { null }).status().phase)
        // The range allows for request time and the one-second resolution of the Date header.
        assertTrue(ServerClock.skewMs in 118_000L..122_000L)
        assertEquals(ServerClock.skewMs, heard)
        // With the skew applied, nowMs matches the real clock despite the slow device clock.
        assertTrue(ServerClock.nowMs() - System.currentTimeMillis() in -2_000L..2_000L)
    }

    @Test fun jitterAndBrokenReadingsLeaveTheSkew() {
        val h = "Tue, 01 Jan 2030 00:00:00 GMT"
        val at = ServerClock.parse(h)!!
        assertFalse(ServerClock.observe(h, at - 20_000))
        assertTrue(ServerClock.observe(h, at - 60_000))
        assertFalse(ServerClock.observe(h, at - 75_000))
        assertEquals(60_000L, ServerClock.skewMs)
        assertFalse(ServerClock.observe("soon", at))
        // A reading about eleven years off is refused.
        assertFalse(ServerClock.observe(h, at - 11 * 365L * 24 * 3600 * 1000))
        // A 10 s gap reads as zero skew, which counts as a change from 60 s.
        assertTrue(ServerClock.observe(h, at - 10_000))
        assertEquals(0L, ServerClock.skewMs)
    }
}
