package app.welrerex

import android.app.Application
import app.welrerex.record.FeedbackReq
import app.welrerex.record.FeedbackResult
import app.welrerex.record.LocalServer
import app.welrerex.record.Outbox
import app.welrerex.record.VisitMemo
import app.welrerex.stubs.install
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Graph as the app builds it, pointed at a loopback server; stores are run on IO as the app runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the graph is built here, after the keystore stand-in
class GraphTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun keystore() = install()

    @Test fun expiredCaregiverIsSweptAndItsUnsentWorkKept() = LocalServer().use { s ->
        val g = Graph(ctx, baseUrl = s.url)
        g.setCaregiverToken("ct", "2025-01-01T00:00:00Z")
        g.setCaregiverId("cg1")
        g.setRole("care_worker")
        g.room = "R1"
        g.consentedVersion = CONSENT_VERSION
        runBlocking(Dispatchers.IO) {
            g.recordStore.add("v1", VisitMemo("m1", "혈압 120", "2024-12-31T09:00:00Z", "typed"))
            Outbox(g.recordStore, System::currentTimeMillis).enqueue("r1", "v1", "{}")
            assertFalse(g.sweepExpired(Instant.parse("2024-12-31T23:59:59Z")))
            assertEquals("ct", g.caregiverToken)
            assertTrue(g.sweepExpired(Instant.parse("2025-01-01T00:00:00Z")))
            assertEquals(emptyList<VisitMemo>(), g.recordStore.list("v1"))
            assertEquals(0, g.recordStore.all().size)
            // The same caregiver entering again gets the unsent confirm back.
            assertEquals(1, g.restoreCarry("cg1").first)
            assertEquals(listOf("r1"), g.recordStore.all().map { it.recordId })
        }
        assertNull(g.caregiverToken)
        assertNull(g.caregiverId)
        assertNull(g.role)
        assertEquals("", g.room)
        assertNull(g.consentedVersion)
        assertFalse(g.carryStuck)
        // Nothing left to expire.
        assertFalse(g.sweepExpired(Instant.parse("2026-01-01T00:00:00Z")))
    }

    @Test fun feedbackWaitsInTheOutboxWhileCarryOverIsStuck() = LocalServer().use { s ->
        val g = Graph(ctx, baseUrl = s.url)
        g.isTester = true
        g.setCaregiverToken("ct")
        // The queues still belong to a previous caregiver.
        GraphCarryPorts(g).prevOwner = "cg-old"
        assertTrue(g.carryStuck)
        runBlocking(Dispatchers.IO) {
            assertEquals(FeedbackResult.QUEUED, g.sendFeedback(FeedbackReq("journal", "note", "좋아요")))
            assertEquals(emptyMap<FeedbackResult, Int>(), g.flushFeedback())
            assertEquals(0, s.hits.size)
            // That caregiver enters: the queues go to their shelf and come back to them.
            g.restoreCarry("cg-old")
            assertFalse(g.carryStuck)
            assertEquals(mapOf(FeedbackResult.SENT to 1), g.flushFeedback())
        }
        val sent = s.hits.single()
        assertEquals("/v1/test/feedback", sent.path)
        assertEquals("Bearer ct", sent.headers["authorization"])
        assertTrue(sent.body.contains("좋아요"))
        assertEquals(0, g.feedbackOutbox.pending())
    }
}
