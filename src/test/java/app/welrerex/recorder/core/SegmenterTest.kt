/*
 * Feeds synthetic PCM from Tones into a Segmenter frame by frame and checks the segments it cuts,
 * the forced cut at maxSegmentMs, and flush. One Segmenter serves several feeds per test, so its
 * running index carries over from one feed to the next.
 */
package app.welrerex.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SegmenterTest {
    /**
     * Keeps only the frames on which accept returned a segment.
     */
    private fun feed(s: Segmenter, pcm: ShortArray) = Tones.frames(pcm).mapNotNull { s.accept(it) }

    @Test fun speechIsCutAfterThePauseWithItsPreRoll() {
        val s = Segmenter(SegmenterConfig(), EnergyVad())
        val got = feed(s, Tones.quiet(1000) + Tones.tone(300.0, 500) + Tones.quiet(1200, 1))
        assertEquals(1, got.size)
        val seg = got[0]
        assertEquals(700L, seg.startMs)   // 300 ms of pre-roll before the onset at 1000
        assertEquals(2700L, seg.endMs)
        // 100 frames of 320 samples: 15 of pre-roll (300 ms), 25 of tone (500 ms) and 60 of
        // trailing quiet (1200 ms). That is 2000 ms at 16 kHz, the same span as 700 to 2700.
        assertEquals((15 + 25 + 60) * 320, seg.clip.pcm.size)
        assertFalse(seg.forcedCut)
        assertEquals(0, seg.index)
        assertEquals(1, feed(s, Tones.tone(300.0, 500) + Tones.quiet(1200)).single().index)
    }

    @Test fun shortBlipsGoLongSpeechIsForcedAndFlushCloses() {
        val s = Segmenter(SegmenterConfig(maxSegmentMs = 5_000), EnergyVad())
        assertTrue(feed(s, Tones.tone(300.0, 100) + Tones.quiet(1500)).isEmpty())
        val long = feed(s, Tones.tone(300.0, 6_000))
        assertTrue(long.single().forcedCut)
        assertEquals(5_000L, long.single().endMs - long.single().startMs)
        assertEquals(1_300L, s.flush()!!.clip.durationMs)  // the 300 ms pre-roll counted toward the first 5 s
        assertNull(s.flush())
        assertTrue(runCatching { s.accept(ShortArray(160)) }.isFailure)
    }
}
