package app.welrerex.draft

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** Cleaning the elder setup and baking it, with the work span, into the choice book. */
class SetupRulesTest {
    private val book = Choices.parse(File("src/main/assets/draft-rules/choices.ko.json").readText())

    @Test fun cleanKeepsOnlyAllowedAnswers() {
        assertEquals(ElderSetup("죽", "", 5), SetupRules.clean(book, ElderSetup("죽", "메모", 5)))
        assertEquals(ElderSetup("기타", "갈아서 드림", 3), SetupRules.clean(book, ElderSetup("기타", "  갈아서 드림 ", 4)))
        // Other without text, or an unknown base, falls back to the book's default.
        assertEquals(ElderSetup("일반식", "", 3), SetupRules.clean(book, ElderSetup("기타", " ", 0)))
        assertEquals(ElderSetup("일반식", "", 3), SetupRules.clean(book, null))
    }

    @Test fun medicationRowsFollowTheChosenCount() {
        val all = book.items.getValue("medication").rows
        assertEquals(all, SetupRules.book(book, ElderSetup("일반식", "", 5), null).items.getValue("medication").rows)
        assertEquals(listOf("아침약", "점심약", "저녁약"), SetupRules.book(book, ElderSetup("일반식", "", 3), null).items.getValue("medication").rows)
    }

    @Test fun mealsOutsideWorkAreOff() {
        val day = SetupRules.book(book, null, WorkSpan.of(600, 960)).items.getValue("meal")
        assertEquals(listOf("아침", "저녁"), day.off)
        assertEquals(listOf("점심"), day.live)
        assertEquals(emptyList<String>(), SetupRules.book(book, null, null).items.getValue("meal").off)
        // With no meal inside the work span, the meal card is not required.
        val night = SetupRules.book(book, null, WorkSpan.of(1200, 1320))
        assertEquals(listOf("excretion", "medication"), SetupRules.required(night))
        assertEquals(JournalConfig.REQUIRED_ITEMS, SetupRules.required(book))
    }
}
