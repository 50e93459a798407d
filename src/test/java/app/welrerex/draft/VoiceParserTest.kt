/*
 * Feeds spoken Korean sentences to a VoiceParser built on the shipped choice book and checks which
 * command each becomes. Two helpers set the screen: JOURNAL with an optional open card, or CONFIRM
 * with none. Commands such as Next, Yes and Scroll parse on either screen. Card filling comes out
 * only on the journal screen, and status only on the confirm screen; elsewhere the same sentence
 * returns Other.
 */
package app.welrerex.draft

import app.welrerex.draft.VoiceCommand.AddSnack
import app.welrerex.draft.VoiceCommand.ItemNone
import app.welrerex.draft.VoiceCommand.SayOther
import app.welrerex.draft.VoiceCommand.SetRows
import app.welrerex.draft.VoiceCommand.Status
import app.welrerex.draft.VoiceCommand.Unclear
import app.welrerex.record.StatusChange
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** Spoken sentences read against the shipped choice book. */
class VoiceParserTest {
    private val book = Choices.parse(File("src/main/assets/draft-rules/choices.ko.json").readText())
    private val parser = VoiceParser(book)
    private fun journal(said: String, item: String? = null) = parser.parse(said, VoiceContext(VoiceScreen.JOURNAL, item))
    private fun confirm(said: String) = parser.parse(said, VoiceContext(VoiceScreen.CONFIRM, null))

    @Test fun commandsOnAnyScreen() {
        assertEquals(VoiceCommand.Next, journal("다음 해주세요"))
        assertEquals(VoiceCommand.Yes, confirm("네"))
        assertEquals(VoiceCommand.Scroll(true), confirm("아래로요"))
        // 세 번 칸 gives a step number, while 다섯 칸 gives a medication row count.
        assertEquals(VoiceCommand.GoStep(3), journal("세 번 칸"))
        assertEquals(VoiceCommand.MedRows(5), confirm("다섯 칸"))
    }

    @Test fun journalFillsCards() {
        assertEquals(SetRows("meal", listOf("점심"), "반"), journal("점심 반 드셨어요"))
        // The built-in typo table fixes 판 to 반.
        assertEquals(SetRows("meal", listOf("점심"), "반"), journal("점심 판 드셨어요"))
        assertEquals(SetRows("excretion", listOf("소변"), "2회"), journal("소변 두 번"))
        // Past the highest count, the highest count value is used.
        assertEquals(SetRows("excretion", listOf("대변"), "4회 이상"), journal("대변 다섯 번"))
        assertEquals(SetRows("medication", listOf("점심약"), "드심"), journal("점심약 드셨어요"))
        assertEquals(AddSnack("meal", "오후", "조금"), journal("간식 오후에 조금"))
        assertEquals(ItemNone("meal"), journal("식사 없음"))
        // With meal open, a row followed by 기타 gives SayOther for that card and row. Bare 기타 with
        // no open card gives a null item.
        assertEquals(SayOther("meal", "점심"), journal("점심 기타", "meal"))
        assertEquals(SayOther(null), journal("기타"))
        // The open card matches too, but the sentence names another: ask which.
        assertEquals(Unclear(listOf("meal", "medication")), journal("아침약 안 드셨어요", "meal"))
        assertEquals(VoiceCommand.Other("좋아지셨어요"), journal("좋아지셨어요"))
        // A word that only starts with a count, as 일회용, says no count.
        assertEquals(VoiceCommand.Other("기저귀 일회용으로 갈았어요"), journal("기저귀 일회용으로 갈았어요"))
    }

    @Test fun confirmReadsStatus() {
        assertEquals(Status(StatusChange.BETTER), confirm("좋아지셨어요"))
        // 안 좋아졌어요 contains 좋아 yet reads as WORSE, so the negation decides the status.
        assertEquals(Status(StatusChange.WORSE), confirm("안 좋아졌어요"))
        assertEquals(Status(StatusChange.SAME), confirm("평소와 같으세요"))
        assertEquals(Status(StatusChange.OTHER), confirm("기타요"))
        assertEquals(VoiceCommand.Other("점심 반 드셨어요"), confirm("점심 반 드셨어요"))
    }
}
