/*
 * Checks TemplateWakeWord on synthetic audio. Three enrolled rising glides make the templates, a
 * fresh glide wakes it once, and quiet, noise, a steady tone and the falling glide do not. The
 * other tests cover the fixed threshold, refused templates, count over a whole clip and the
 * WakeQuality enrolment gate.
 */
package app.welrerex.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The "word" is a rising glide: a steady tone is all mean and CMN wipes it out, so a steady tone counts as another sound. */
class TemplateWakeWordTest {
    /**
     * Takes of 480, 500 and 520 ms with different seeds, so the templates differ slightly in
     * length and hiss.
     */
    private val enrolled = listOf(480, 500, 520).mapIndexed { i, ms -> Tones.said(Tones.tone(400.0, ms, i, to = 1200.0), 10 * i) }

    private fun word(ms: Int = 500, seed: Int = 0) = Tones.tone(400.0, ms, seed, to = 1200.0)
    private val down = Tones.tone(1200.0, 500, to = 400.0)

    private fun hits(engine: TemplateWakeWord, pcm: ShortArray) = Tones.frames(pcm).count { engine.accept(it) }

    @Test fun theEnrolledSoundWakesAndOthersDoNot() {
        val engine = TemplateWakeWord(enrolled)
        assertEquals(1, hits(engine, Tones.said(word(510, 7), 70)))
        assertTrue(engine.lastDistance <= engine.threshold)
        assertEquals(0, hits(engine, Tones.quiet(3000, 8)))
        // Still 1 after three seconds of quiet: the quiet frames are expected not to be scored.
        assertEquals(1, engine.scored)
        assertEquals(0, hits(engine, Tones.said(Tones.noise(500, 9), 90)))
        assertEquals(0, hits(engine, Tones.said(Tones.tone(600.0, 500, 11), 110)))
        assertEquals(0, hits(engine, Tones.said(down, 120)))
        assertTrue(engine.lastDistance > engine.threshold)
    }

    @Test fun aFixedThresholdWinsAndTooFewTemplatesAreRefused() {
        assertEquals(0.001, TemplateWakeWord(enrolled, fixedThreshold = 0.001).threshold, 0.0)
        assertFalse(TemplateWakeWord(enrolled, fixedThreshold = 0.001).score(Tones.said(word(seed = 3))))
        assertTrue(runCatching { TemplateWakeWord(enrolled.take(1)) }.isFailure)
        assertTrue(runCatching { TemplateWakeWord(listOf(Tones.tone(600.0, 100), Tones.tone(600.0, 100, 1))) }.isFailure)
    }

    @Test fun twoNamesInOneUtteranceCountTwice() {
        val engine = TemplateWakeWord(enrolled)
        val twice = word(seed = 1) + Tones.quiet(200, 2) + word(seed = 3)
        assertEquals(2, engine.count(twice))
        assertEquals(0, engine.count(down))
    }

    @Test fun enrolmentGateNamesWhatIsWrong() {
        val refs = enrolled.map { TemplateWakeWord.featuresOf(it) }
        assertNull(WakeQuality.check(Tones.said(word(seed = 5)), refs))
        // Without references, 200 ms gives TOO_SHORT and 3000 ms gives TOO_LONG; with references,
        // a falling glide gives DIFFERENT.
        assertEquals(EnrollIssue.TOO_SHORT, WakeQuality.check(word(200)))
        assertEquals(EnrollIssue.TOO_LONG, WakeQuality.check(word(3000)))
        assertEquals(EnrollIssue.DIFFERENT, WakeQuality.check(down, refs))
    }
}
