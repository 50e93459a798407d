/*
 * Checks that SavedSettings survives encode/decode unchanged, and that decode reads line-based
 * key=value text in which each bad value falls back to its default on its own. uncalibrated()
 * resets fixedThr to 15.0 and confirmed to false.
 */
package app.welrerex.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SavedSettingsTest {
    @Test fun settingsComeBackAsWritten() {
        val s = SavedSettings(name = "지니야", fixedThr = null, mode = ResponseMode.VOICE, engine = "VOSK", handoff = false,
            templates = 5, reopen = ReopenMode.SPARE, dingGapMs = 600, voice = "f30_hali", vibrate = false,
            confirmed = true, rate = 1.2f)
        assertEquals(s, SavedSettings.decode(s.encode()))
        // Any earlier fixed threshold becomes 15.0 once uncalibrated.
        assertEquals(s.copy(fixedThr = 15.0, confirmed = false), s.copy(fixedThr = 17.0).uncalibrated())
    }

    @Test fun eachBadValueFallsBackOnItsOwn() {
        val d = SavedSettings()
        assertEquals(d, SavedSettings.decode(null))
        assertEquals(d, SavedSettings.decode(
            "name=엄마 1\nthr=0.5\nmode=LOUD\nengine=vosk\nreopen=x\ndingGap=100\nvoice=Bad-Id\nrate=3.0\ncal=yes\ntemplates=101\nnoise\n=x"))
        val good = SavedSettings.decode("name= 미니야 \nthr=50\nrate=0.8\ndingGap=2000")
        // The name is trimmed, thr=50 is capped at 20.0, and rate and dingGap are taken as given.
        assertEquals(d.copy(name = "미니야", fixedThr = 20.0, rate = 0.8f, dingGapMs = 2000), good)
        // "auto" means no fixed threshold.
        assertNull(SavedSettings.decode("thr=auto").fixedThr)
    }
}
