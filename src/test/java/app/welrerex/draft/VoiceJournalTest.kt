/*
 * Drives VoiceJournal.apply, which takes the choice book, the card keys, the current JournalVoice,
 * a command and an hour. It returns the new state paired with a VoiceEffect. The start state holds
 * an empty Picked for each of the three cards, at step 2.
 */
package app.welrerex.draft

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** Voice commands applied to the journal cards. */
class VoiceJournalTest {
    private val book = Choices.parse(File("src/main/assets/draft-rules/choices.ko.json").readText())
    private val keys = listOf("meal", "excretion", "medication")
    private val start = JournalVoice(keys.associateWith { Picked() }, 2)

    @Test fun setRowsMarksTheVoiceAndCanBeUndone() {
        val (s, eff) = VoiceJournal.apply(book, keys, start, VoiceCommand.SetRows("meal", listOf("점심"), "반", unsure = true), 12)
        // The hour 12 is kept on the row, and voice marks it as said rather than tapped; the step
        // moves to 0, the meal card.
        assertEquals(RowPick("반", hour = 12, voice = true), s.picked.getValue("meal").rows["점심"])
        assertEquals(0, s.step)
        assertEquals(VoiceEffect.Changed("meal", true), eff)
        assertEquals(start.picked to VoiceEffect.Changed("meal"), VoiceJournal.apply(book, keys, s, VoiceCommand.Undo, 12).let { it.first.picked to it.second })
    }

    @Test fun confirmStopsAtTheFirstEmptyRequiredCard() {
        val filled = start.copy(picked = start.picked + ("meal" to Picked(none = true)))
        // meal is marked none, so Confirm passes it and stops at excretion, the empty card at step
        // 1.
        val (s, eff) = VoiceJournal.apply(book, keys, filled, VoiceCommand.Confirm, 12)
        assertEquals(VoiceEffect.Blocked("excretion"), eff)
        assertEquals(1, s.step)
        // With the amount 많이, the effect is Miss rather than Changed.
        assertEquals(VoiceEffect.Miss, VoiceJournal.apply(book, keys, start, VoiceCommand.SetRows("meal", listOf("점심"), "많이"), 12).second)
    }

    @Test fun aSavedSnackMovedOntoAnItemWithoutSnacksKeepsItsTypedAmount() {
        val p = Picked(snacks = listOf(SnackPick(at = "오후", amount = "기타", amountOther = "두 조각")))
        // The text item has no snack rows, so the snack's time and typed amount are joined into
        // other: 오후 두 조각.
        assertEquals("오후 두 조각", Choices.migrate(ItemChoices("text"), p).other)
    }
}
