/*
 * Checks RecorderEngine, which turns audio segments into STT text, saves each result as a numbered
 * Memo in an encrypted FileMemoStore, snapshots the visit and reports RecorderEvents. The store
 * wrapper fails its next fails puts, the clock moves only when now is changed, and FakeStt gives
 * its answers in order. Failed saves stay queued so later memos wait behind them. A visit resumed
 * on this engine or on a new one keeps numbering from the last memo, and tick() snapshots the
 * visit or ends it once it runs too long.
 */
package app.welrerex.recorder.core

import java.io.IOException
import java.nio.file.Files
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecorderEngineTest {
    private val dir = Files.createTempDirectory("memos").toFile()
    /**
     * A fixed test key, so the files can be read back in the assertions.
     */
    private val files = FileMemoStore(dir, Sealer { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") })
    private var now = 1_000L
    private val clock = object : Clock { override fun nowMs() = now }
    private val events = mutableListOf<RecorderEvent>()
    /**
     * A short tone clip; ms is passed as the segment's third argument.
     */
    private fun seg(ms: Long) = Segment(0, 0, ms, AudioClip(Tones.tone(300.0, 100)), false)

    /** The files, failing the next [fails] puts. */
    private val store = object : MemoStore by files {
        var fails = 0
        // Each failing put uses up one of fails before puts reach the files again.
        override fun put(memo: Memo) { if (fails > 0) { fails--; throw IOException("full") }; files.put(memo) }
    }

    private fun engine(vararg answers: SttResult) =
        RecorderEngine(FakeStt(arrayOf(*answers)), store, clock, VisitConfig(retryDelayMs = 1)) { events += it }

    @Test fun segmentsBecomeNumberedMemosAndTheEndIsSnapshotted() = runBlocking {
        val e = engine(SttResult.Text(" 약 드심 ", "fake"), SttResult.NeedsTyping(SttFailure.NO_SPEECH, "fake"))
        e.startOrResume("v1")
        val clip = seg(1200)
        e.onSegment(clip, 5_000)
        e.onSegment(seg(800), 6_000)
        // The engine zeroes the segment's PCM once it has used it.
        assertTrue(clip.clip.pcm.all { it == 0.toShort() })
        e.end()
        val memos = files.memos("v1")
        assertEquals(listOf(0, 1), memos.map { it.seq })
        // Text is trimmed, and NeedsTyping still makes a numbered memo, with empty text.
        assertEquals(listOf("약 드심", ""), memos.map { it.text })
        assertEquals(listOf(false, true), memos.map { it.needsTyping })
        // Both times are 1000 because the clock never moved.
        assertEquals(VisitSnapshot("v1", 1_000, 1_000, listOf(0, 1), VisitState.FINAL_REVIEW), files.snapshot("v1"))
        assertEquals(RecorderEvent.FinalReview("v1", 2, EndReason.USER), events.last())
        // After end(), further segments are refused with null.
        assertNull(e.onSegment(seg(500), 7_000))
    }

    @Test fun aFailedSaveHoldsLaterMemosBackUntilItGoesThrough() = runBlocking {
        val e = engine()
        e.startOrResume("v2")
        store.fails = 6
        e.onText(SttResult.Text("둘", "fake"), 1, 1)
        e.onText(SttResult.Text("셋", "fake"), 2, 1)
        // Both memos are still queued when the deferral is reported.
        assertEquals(RecorderEvent.SaveDeferred(0, 2), events.last())
        assertTrue(files.memos("v2").isEmpty())
        // The same visit resumed on this engine numbers on after the memos still queued.
        e.startOrResume("v2")
        store.fails = 3
        // The new memo is numbered 2, after the two still queued, and the three remaining failures
        // are used up by retries.
        assertEquals(2, e.onText(SttResult.Text("넷", "fake"), 3, 1)!!.seq)
        // drain saves everything queued, in number order.
        e.drain()
        assertEquals(listOf("둘", "셋", "넷"), files.memos("v2").map { it.text })
        assertEquals(0, e.pendingCount)
    }

    @Test fun aResumedVisitCarriesOnAndTicksSnapshotAndEndIt() = runBlocking {
        val first = engine()
        first.startOrResume("v3")
        first.onText(SttResult.Text("하나", "fake"), 1, 1)
        // 31 minutes after start, tick() takes a snapshot while the visit is still recording.
        now += 31 * 60_000L
        first.tick()
        assertEquals(RecorderEvent.SnapshotTaken(VisitSnapshot("v3", 1_000, now, listOf(0), VisitState.RECORDING)), events.last())
        val e = engine()
        e.startOrResume("v3")
        // The new engine continues from the saved memo, so the next number is 1.
        assertEquals(1, e.onText(SttResult.Text("둘", "fake"), 2, 1)!!.seq)
        // Four hours after start, tick() ends the visit with MAX_LENGTH.
        now = 1_000L + 4 * 3600_000L
        e.tick()
        assertEquals(RecorderEvent.FinalReview("v3", 2, EndReason.MAX_LENGTH), events.last())
        assertEquals(listOf(0, 1), files.snapshot("v3")!!.memoSeqs)
    }
}
