/*
 * Checks CarryFlow, which keeps a user's unsent confirms, feedback and usage events tied to that
 * user when the owner changes. Queues is an in-memory CarryPorts, and Disk is a LogStore whose
 * save can be made to fail. reset(owner) keeps the owner's queued work through Carryover and
 * clears the queues, and enter(owner) restores that work only for the same owner. When keeping
 * fails, the queues and prevOwner stay put and entering as another user reports stuck until a
 * later save succeeds.
 */
package app.welrerex.record

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CarryFlowTest {
    private class Queues : CarryPorts {
        var confirms = listOf<KeptConfirm>()
        var feedback = listOf<FeedbackReq>()
        var events = listOf<QueuedEvent>()
        override var prevOwner: String? = null
        override fun unsent() = Unsent(confirms, feedback, events)
        override fun clearQueues() { confirms = emptyList(); feedback = emptyList(); events = emptyList() }
        override fun clearFeedback() { feedback = emptyList() }
        override fun clearUsage() { events = emptyList() }
        override fun putBack(b: KeptBundle) { confirms += b.confirms; feedback += b.feedback; events += b.events }
    }

    private class Disk : LogStore {
        var fail = false
        var text: String? = null
        override fun load() = text
        override fun save(text: String) { if (fail) throw IOException("full"); this.text = text }
    }

    /**
     * One confirm and one feedback, so unsent() has size 2 at the start.
     */
    private val q = Queues().apply {
        confirms = listOf(KeptConfirm("r1", "v1", "{}"))
        feedback = listOf(FeedbackReq("confirm", "confirm", id = "feedback-id-0001"))
    }
    private val disk = Disk()
    private val flow = CarryFlow(Carryover(disk), q)

    @Test fun unsentWorkOfAIsKeptForAAndNotGivenToB() {
        var kept: Boolean? = null
        // reset returns true and passes true to its callback once the work has been kept.
        assertTrue(flow.reset("A") { kept = it })
        assertEquals(true, kept)
        assertEquals(0, q.unsent().size)
        // A different owner enters with empty queues and nothing restored.
        assertEquals(CarryFlow.Entered(), flow.enter("B"))
        assertEquals(0, q.unsent().size)
        // B's own reset keeps nothing new, and A's return restores both items.
        flow.reset("B") {}
        assertEquals(2, flow.enter("A").restored)
        assertEquals("r1", q.confirms.single().recordId)
    }

    @Test fun whenKeepingFailsTheQueuesStayWithAAndBIsStuck() {
        disk.fail = true
        // A failed save makes reset return false and leaves the queues and prevOwner untouched.
        assertFalse(flow.reset("A") {})
        assertEquals("A", q.prevOwner)
        assertTrue(flow.enter("B").stuck)
        assertEquals(2, q.unsent().size)
        disk.fail = false
        // enter retries the keep; with the disk writable it succeeds, clears the queues and clears
        // prevOwner.
        assertFalse(flow.enter("B").stuck)
        assertEquals(0, q.unsent().size)
        assertNull(q.prevOwner)
        assertEquals(2, flow.enter("A").restored)
    }
}
