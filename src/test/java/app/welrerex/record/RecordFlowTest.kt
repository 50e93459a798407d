/*
 * Runs RecordFlow end to end: memos are drafted by RuleDrafter, checked by ConfirmRules, queued in
 * Outbox and sent by RecordApi to LocalServer. Mem is the in-memory memo and outbox store, now
 * drives the outbox clock for backoff, open is the canSend gate, and late collects onLate reports.
 * By these tests, sendPending returns counts of sent, retried and held entries. Consent holds can
 * be released, other holds stay, and a closed gate sends nothing.
 */
package app.welrerex.record

import app.welrerex.draft.RuleDrafter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordFlowTest {
    private class Mem : MemoStore, OutboxStore {
        val memos = mutableMapOf<String, MutableList<VisitMemo>>()
        val rows = linkedMapOf<String, OutboxEntry>()
        override fun add(visitId: String, m: VisitMemo) { memos.getOrPut(visitId) { mutableListOf() } += m }
        override fun list(visitId: String) = memos[visitId].orEmpty()
        override fun all() = rows.values.toList()
        override fun put(entry: OutboxEntry) { rows[entry.recordId] = entry }
        override fun remove(recordId: String) { rows.remove(recordId) }
    }

    /**
     * Sentences split on . ! ? and newlines; meal matches by keyword and notes takes whatever
     * nothing else matched.
     */
    private val drafter = RuleDrafter("""{"version":1,"sentence_split":"[.!?\\n]+","items":[
        {"key":"meal","label":"식사","keywords":["식사"]},{"key":"notes","label":"메모","keywords":[],"fallback":true}]}""",
        listOf("고집"))
    private var now = 1_000L
    private var open = true
    private val late = mutableListOf<String>()

    private fun flow(s: LocalServer, mem: Mem = Mem()) = RecordFlow(RecordApi(s.url, { "tok" }), drafter,
        ConfirmRules(listOf("고집")), mem, Outbox(mem, { now }), "v3",
        onLate = { id, why, _ -> late += "$id:$why" }, canSend = { open })

    @Test fun confirmIsQueuedThenSentWithItsRecordIdAsKey() = LocalServer().use { s ->
        val f = flow(s)
        f.addMemo("v1", "식사 잘 하심.", "typed")
        // confirm only queues the request; sending waits for sendPending.
        val req = (f.confirm("v1", emptyMap(), ChangeFlag.NONE) as ConfirmCheck.Ok).req
        assertEquals(1, f.outbox.pending())
        assertEquals(Triple(1, 0, 0), f.sendPending())
        val hit = s.hits.single()
        assertEquals("/v1/visits/v1/confirm", hit.path)
        // The record id is sent as the idempotency key, so retries cannot create duplicates.
        assertEquals(req.record_id, hit.headers["idempotency-key"])
        assertEquals("Bearer tok", hit.headers["authorization"])
        assertTrue(hit.body.contains("\"change_flag\":\"none\"") && hit.body.contains("\"client_confirmed_at\""))
        assertEquals(0, f.outbox.pending())
    }

    @Test fun retriesAfterBackoffHoldsOnConsentAndSendsOnceReleased() = LocalServer().use { s ->
        s.reply(503)
        s.reply(403, """{"error":{"code":"consent_required"}}""")
        val f = flow(s)
        f.addMemo("v1", "식사 잘 하심.", "typed")
        val id = (f.confirm("v1", emptyMap(), ChangeFlag.NONE) as ConfirmCheck.Ok).req.record_id
        // 503 counts as a retry and starts a backoff.
        assertEquals(Triple(0, 1, 0), f.sendPending())
        assertEquals(Triple(0, 0, 0), f.sendPending()) // not due before 30 s
        now += 30_000
        // 403 consent_required holds the entry.
        assertEquals(Triple(0, 0, 1), f.sendPending())
        // Releases the consent hold, so the next send goes through.
        assertEquals(1, f.releaseHeld())
        assertEquals(Triple(1, 0, 0), f.sendPending())
        // All three attempts carry the same idempotency key.
        assertEquals(List(3) { id }, s.hits.map { it.headers["idempotency-key"] })
        // onLate is reported once, with the reason of the first failure.
        assertEquals(listOf("$id:http_503"), late) // the first failure is the reported reason
    }

    @Test fun otherHoldsStayAndAClosedGateSendsNothing() = LocalServer().use { s ->
        s.reply(400, """{"error":{"code":"invalid_item"}}""")
        val mem = Mem()
        val f = flow(s, mem)
        f.outbox.enqueue("r1", "v1", "{}")
        // Entries are keyed by record id, so the second enqueue replaces the first and only one
        // request is made.
        f.outbox.enqueue("r1", "v1", "{}")
        assertEquals(Triple(0, 0, 1), f.sendPending())
        // A hold is stored as "held:" followed by the server's error code.
        assertEquals("held:invalid_item", mem.rows.getValue("r1").state)
        // An invalid_item hold is not a consent hold, so releaseHeld leaves it.
        assertEquals(0, f.releaseHeld())
        f.outbox.release()
        open = false
        // With the canSend gate closed, even after outbox.release() nothing is sent.
        assertEquals(Triple(0, 0, 0), f.sendPending())
        assertEquals(1, s.hits.size)
        assertEquals(SendResult.Retry, Outbox.classify(409, "conflict"))
        // A 404 with no error code holds with the reason "http_404".
        assertEquals(SendResult.Hold("http_404"), Outbox.classify(404, null))
    }
}
