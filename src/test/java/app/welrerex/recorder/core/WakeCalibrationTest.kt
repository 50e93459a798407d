/*
 * Checks WakeCalibration.personal on three fixed cases: one whose result is marked lowered, one
 * with an empty second list (probed false), and one with a single first value (passes 1).
 */
package app.welrerex.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Test

class WakeCalibrationTest {
    @Test fun ordinarySpeechNearTheThresholdLowersItAndNoneCapsIt() {
        assertEquals(Calibration(17.7, passes = 2, lowered = true, probed = true), WakeCalibration.personal(listOf(14.0, 16.0, 25.0), listOf(18.2, 30.0)))
        assertEquals(Calibration(17.0, passes = 2, lowered = false, probed = false), WakeCalibration.personal(listOf(14.0, 16.0), emptyList()))
        assertEquals(Calibration(20.0, passes = 1, lowered = false, probed = true), WakeCalibration.personal(listOf(19.0), listOf(40.0)))
    }
}
