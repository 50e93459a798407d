package app.welrerex.draft

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The rule drafter and the AI guard, on the rule files the app ships. */
class RuleDrafterTest {
    private fun asset(name: String) = File("src/main/assets/draft-rules/$name").readText()
    private val banned = BannedJudgement.parse(asset("banned-judgement.ko.json"))
    private val drafter = RuleDrafter(asset("items.ko.json"), banned)

    private val memos = listOf(
        DraftMemo("m1", "점심에 죽을 반 그릇 드셨어요. 오후에 기저귀 교체했어요."),
        DraftMemo("m2", "약 드시기 싫다고 고집을 부리셨지만, 결국 저녁 약 드셨어요."),
        DraftMemo("m3", "산책 30분 하셨어요"),
        DraftMemo("m4", "손녀가 다녀갔어요"),
    )

    @Test fun draftsItemsFromMemos() {
        val d = drafter.draft(memos)
        assertEquals(
            listOf(
                DraftItem("meal", "점심에 죽을 반 그릇 드셨어요.", listOf("m1"), "rule"),
                DraftItem("excretion", "오후에 기저귀 교체했어요.", listOf("m1"), "rule"),
                // The clause with the judgement word is cut, the rest of the sentence stays.
                DraftItem("medication", "결국 저녁 약 드셨어요.", listOf("m2"), "rule"),
                DraftItem("activity", "산책 30분 하셨어요.", listOf("m3"), "rule"),
                DraftItem("notes", "손녀가 다녀갔어요.", listOf("m4"), "rule"),
            ),
            d.items,
        )
        assertEquals(listOf(DraftRemoved("m2", "judgement")), d.removed)
        assertEquals(emptyList<String>(), d.missing)
        assertEquals(1, d.rules_version)
    }

    @Test fun emptyItemsWithAnAskAreMissing() {
        val d = drafter.draft(listOf(memos[2]))
        // activity is filled; vital and notes have no ask, so they are not asked for.
        assertEquals(listOf("meal", "excretion", "medication"), d.missing)
        assertEquals(DraftAsk("medication", "약은 드셨나요?"), d.asks.last())
    }

    @Test fun withoutClauseSplitTheWholeSentenceGoes() {
        val d = RuleDrafter(
            """{"version":2,"sentence_split":"[.]\\s*","items":[{"key":"n","label":"메모","keywords":[],"fallback":true}]}""",
            listOf("고집"),
        ).draft(listOf(DraftMemo("a", "고집을 부리셨지만, 식사는 하셨어요. 주무셨어요.")))
        assertEquals(listOf(DraftItem("n", "주무셨어요.", listOf("a"), "rule")), d.items)
        assertEquals(2, d.rules_version)
    }

    @Test fun polishKeepsOnlyCleanSentencesAndOriginalEvidence() {
        val d = drafter.draft(memos.take(1))
        val out = polishSafely(FakeAi(mixJudgement = "고집"), d, banned)
        assertEquals("점심에 죽을 반 그릇 드셨어요. (다듬음)", out.items[0].text)
        assertEquals("ai", out.items[0].filled_by)
        assertEquals(listOf("m1"), out.items[0].evidence_memo_ids)
        assertEquals(d, polishSafely(AiOff, d, banned))
    }

    @Test fun shippedFilesFitTogether() {
        val roles = Roles(asset("roles.ko.json"))
        assertTrue(roles.defaultRole in roles.appRoles)
        // Every app role has a readable items file with a fallback item.
        for (r in roles.appRoles) {
            val d = RuleDrafter(asset(roles.itemsFile(r)!!), banned).draft(listOf(DraftMemo("x", "손녀가 다녀갔어요")))
            assertEquals(1, d.items.size)
        }
        val book = Choices.parse(asset("choices.ko.json"))
        assertEquals(emptyList<String>(), ChoiceKeys.problems(book))
        assertTrue(drafter.keys().containsAll(JournalConfig.REQUIRED_ITEMS + book.items.keys))
        // Value fields sit on the field journal's items only; the choice journal shows text.
        assertEquals(emptyMap<String, Any>(), drafter.fields())
        assertEquals(listOf("temp", "pulse"), RuleDrafter(asset(roles.itemsFile("client")!!), banned).fields().getValue("vital").map { it.key })
        assertTrue(roles.writer.family.isNotEmpty() && roles.writer.age.isNotEmpty())
    }
}
