/*
 * Drives a WakeController with frames of synthetic audio and checks the order of the effects it
 * emits. The name starts a recording and quiet returns to waiting, standby wants the name twice,
 * and the mic button records with no wake engine.
 */
package app.welrerex.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class WakeControllerTest {
    private val enrolled = listOf(480, 500, 520).mapIndexed { i, ms -> Tones.said(Tones.tone(400.0, ms, i, to = 1200.0), 10 * i) }
    private val effects = mutableListOf<WakeEffect>()
    /**
     * Turns each SegmentReady into "segment" and compares the rest as strings. It empties the
     * list, so each check sees only the effects that came after the previous one.
     */
    private fun seen() = effects.map { if (it is WakeEffect.SegmentReady) "segment" else it.toString() }.also { effects.clear() }
    private fun WakeController.hear(pcm: ShortArray) = Tones.frames(pcm).forEach { accept(it) }
    private fun state(s: ListenState, byName: Boolean) = WakeEffect.StateChanged(s, byName).toString()
    private val name = Tones.said(Tones.tone(400.0, 500, 5, to = 1200.0), 50)

    @Test fun theNameStartsARecordingThatGoesBackToWaitingWhenQuiet() {
        val c = WakeController(TemplateWakeWord(enrolled), SegmenterConfig()) { effects += it }
        c.startWaiting()
        c.hear(Tones.quiet(2000, 3) + name)
        c.hear(Tones.tone(300.0, 1000) + Tones.quiet(1200, 4))
        assertEquals(listOf(state(ListenState.WAITING_FOR_NAME, false), "PlayDing", "ShowBanner(text=말씀하세요)",
            state(ListenState.RESPONDING, true), state(ListenState.RECORDING, true), "segment"), seen())
        c.hear(Tones.quiet(8000, 6))
        assertEquals(listOf(state(ListenState.WAITING_FOR_NAME, false)), seen())
    }

    @Test fun standbyNeedsTheNameTwiceWithinFourSeconds() {
        val c = WakeController(TemplateWakeWord(enrolled), SegmenterConfig()) { effects += it }
        c.startWaiting(); c.standby = true; seen()
        // Word onsets here are 5.5 s apart, past the four seconds, so each counts as a first name.
        // The next name starts 1.5 s after the second and releases standby.
        c.hear(name + Tones.quiet(4000, 7) + name)
        assertEquals(listOf("StandbyFirstName", "StandbyFirstName"), seen())
        c.hear(name)
        assertEquals(listOf("StandbyRelease"), seen())
        assertFalse(c.standby)
        c.hear(name)
        assertEquals("PlayDing", seen()[0])
    }

    @Test fun theMicButtonRecordsWithoutAnEngineAndStopFlushes() {
        val c = WakeController(null, SegmenterConfig()) { effects += it }
        c.micButton()
        // The tone is still open when stop() comes, and stop flushes it as the one segment before
        // OFF.
        c.hear(Tones.quiet(9000) + Tones.tone(300.0, 500))
        c.stop()
        assertEquals(listOf(state(ListenState.RECORDING, false), "segment", state(ListenState.OFF, false)), seen())
    }
}
