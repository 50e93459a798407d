/*
 * Checks that SetupStore writes its state through a LogStore and reads it back. A fresh SetupStore
 * on the same MemoryLogStore sees what the first one set. When one field in the stored text is
 * spoiled, only that field is lost.
 */
package app.welrerex.draft

import app.welrerex.record.MemoryLogStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The caregiver setup kept through a LogStore. */
class SetupStoreTest {
    private val guardian = Guardian("김영희", "family.child")
    private val answers = GuardianAnswers("1", "same", "seq")

    @Test fun answersSurviveARestart() {
        val disk = MemoryLogStore()
        SetupStore(disk).apply {
            answerWork(WorkSpan(540, 1080), fit = true)
            setGuardians(listOf(guardian), true, answers)
            setInput(InputMode.VOICE)
            practiceAdd(known = true)
        }
        val again = SetupStore(disk)
        // The span answered with fit = true reads back as fitSpan.
        assertEquals(WorkSpan(540, 1080), again.fitSpan)
        assertEquals(listOf(guardian), again.guardians)
        assertEquals(InputMode.VOICE, again.input)
        assertEquals(Practice.State(1, 1, false), again.practice)
        // A store over an empty log has no input mode: null, not a default.
        assertNull(SetupStore(MemoryLogStore()).input)
    }

    @Test fun oneBrokenFieldLosesOnlyItself() {
        val disk = MemoryLogStore()
        SetupStore(disk).apply {
            answerWork(WorkSpan(540, 1080), fit = true)
            setWho("family.child")
            setGuardians(listOf(guardian), true, answers)
            repeat(2) { practiceAdd(known = true) }
        }
        // Swaps the stored span object for a bare string, so only the span fails to parse, and
        // every other field below survives.
        disk.text = disk.text!!.replace("{\"from\":540,\"to\":1080}", "\"9시\"")
        val s = SetupStore(disk)
        assertNull(s.span)
        assertEquals("family.child", s.who)
        assertEquals(listOf(guardian), s.guardians)
        assertEquals(true, s.guardAck)
        assertEquals(answers, s.guardAnswers)
        assertEquals(Practice.State(2, 2, false), s.practice)
    }
}
