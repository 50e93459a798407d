package app.welrerex.ui

import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UiRulesTest {
    @Test
    fun localTimeShiftsToTheZoneAndFallsBackOnBadInput() {
        // 15:30 UTC is already the next day in Seoul.
        assertEquals("2024-01-02 00:30", localTime("2024-01-01T15:30:00Z", ZoneId.of("Asia/Seoul")))
        // No offset: Instant.parse fails, so the first 16 characters come back with a space.
        assertEquals("2024-01-01 10:00", localTime("2024-01-01T10:00:59", ZoneId.of("Asia/Seoul")))
    }

    @Test
    fun roomNameComposesJamoAndKeepsTheCharsetAndLength() {
        // Decomposed jamo (ㅎ+ㅏ+ㄴ) become one syllable before the check.
        assertTrue(RoomName.ok("\u1112\u1161\u11ab 방  1"))
        assertEquals("한 방 1", RoomName.norm("  \u1112\u1161\u11ab 방\n 1 "))
        assertFalse(RoomName.ok("방!"))
        assertFalse(RoomName.ok("가".repeat(13)))
        assertEquals(14, RoomName.typing("가\n".repeat(20)).length)
    }
}
