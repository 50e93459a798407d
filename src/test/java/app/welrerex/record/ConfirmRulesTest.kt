/*
 * Checks ConfirmRules.build, which turns a draft, user edits, a change flag, visit memos and an
 * optional status note into either Ok(req) or Blocked(code). The only judgement word here is "고집".
 * Tests cover each blocking code, evidence sentences being filtered for that word, and when an
 * edit counts as human rather than rule-filled.
 */
package app.welrerex.record

import app.welrerex.draft.Draft
import app.welrerex.draft.DraftItem
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfirmRulesTest {
    private val rules = ConfirmRules(listOf("고집"))
    /**
     * A Draft with only the given items; the other lists are empty and the trailing 1 is passed as
     * is.
     */
    private fun draft(vararg items: DraftItem) = Draft(items.toList(), emptyList(), emptyList(), emptyList(), 1)
    private val meal = draft(DraftItem("meal", "식사 잘 하심.", listOf("m1"), "rule"))
    private val memo = VisitMemo("m1", "체온 36.5도. 고집이 세심! 산책함", "2026-01-01T09:00:00Z", "voice")
    private fun ok(c: ConfirmCheck) = (c as ConfirmCheck.Ok).req

    @Test fun blocksWhatMustNotBeSent() {
        fun blocked(c: ConfirmCheck) = (c as ConfirmCheck.Blocked).code
        // A null change flag blocks the confirm.
        assertEquals("change_flag_required", blocked(rules.build("r", meal, emptyMap(), null, emptyList())))
        // No draft items plus a blank-only edit leaves nothing to send, which gives empty_items.
        assertEquals("empty_items", blocked(rules.build("r", draft(), mapOf("meal" to " "), ChangeFlag.NONE, emptyList())))
        assertEquals("judgement_word", blocked(rules.build("r", meal, mapOf("meal" to "고집 부림"), ChangeFlag.NONE, emptyList())))
        // The judgement check also covers the status note, not only item edits.
        assertEquals("judgement_word", blocked(rules.build("r", meal, emptyMap(), ChangeFlag.NONE, emptyList(), statusNote = "고집")))
        // An edit for a key outside allowed gives invalid_item.
        assertEquals("invalid_item", blocked(rules.build("r", meal, mapOf("pain" to "없음"), ChangeFlag.NONE, emptyList(), allowed = listOf("meal"))))
    }

    @Test fun evidenceLosesOnlyTheSentencesWithAJudgementWord() {
        // In m1 only the judgement sentence is removed; the "36.5" decimal point does not split a
        // sentence. m2 is all judgement, so it adds no evidence.
        val req = ok(rules.build("r", meal, emptyMap(), ChangeFlag.YES, listOf(memo, VisitMemo("m2", "고집 셈.", "t", "voice"))))
        assertEquals(listOf("체온 36.5도. 산책함"), req.evidence.map { it.text })
        assertEquals(listOf("m1"), req.items.single().evidence_memo_ids)
        assertEquals("yes", req.change_flag)
    }

    @Test fun onlyRealEditsBecomeHumanAndNotesJoinCleanly() {
        val d = draft(DraftItem("meal", "식사 잘 하심.", listOf("m1"), "rule"), DraftItem("notes", "산책함.", listOf("m1"), "rule"))
        // An edit that differs only by the final period counts as unchanged, so the item stays
        // rule-filled with its evidence, and the status note is appended to the notes item after a
        // space.
        val same = ok(rules.build("r", d, mapOf("meal" to "식사 잘 하심"), ChangeFlag.NONE, listOf(memo), statusNote = "기분 좋음"))
        assertEquals(listOf("rule", "rule"), same.items.map { it.filled_by })
        assertEquals(listOf("m1"), same.items[0].evidence_memo_ids)
        assertEquals("산책함. 기분 좋음", same.items[1].text)
        // A real edit becomes human-filled and loses its evidence memo ids.
        val edited = ok(rules.build("r", d, mapOf("meal" to "식사 조금 하심"), ChangeFlag.NONE, listOf(memo))).items[0]
        assertEquals("human" to emptyList<String>(), edited.filled_by to edited.evidence_memo_ids)
    }
}
