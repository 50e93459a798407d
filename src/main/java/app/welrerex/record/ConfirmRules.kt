/*
 * Validates a confirmation of a record draft and either builds a ConfirmReq or returns Blocked
 * with a reason code. Guards run first, in a fixed order, and the first failure wins. Text items
 * then come from the draft and edits, numeric items from values via Values.check and
 * Values.format, and an optional status note goes into the notes item. Evidence memos are then
 * cleaned of banned sentences and capped, and each item's memo ids are pruned to the memos kept.
 * body turns the request into JSON.
 */
package app.welrerex.record

import app.welrerex.draft.Draft
import app.welrerex.draft.FieldDef
import app.welrerex.draft.Values
import kotlinx.serialization.json.Json

/**
 * split breaks text at a run of sentence marks followed by whitespace or the end, or at any
 * newline.
 */
class ConfirmRules(
    private val banned: List<String>,
    private val split: Regex = Regex("[.!?。]+(?=\\s|$)|\\n"),
) {

    /**
     * Keeps only the non-empty sentences that hold no banned word, joined with ". "; with banned
     * "Refused", "Ate well. Refused meds\nslept" becomes "Ate well. slept".
     */
    private fun clean(text: String): String = split.split(text)
        .map { sentence -> sentence.trim() }
        .filter { sentence -> sentence.isNotEmpty() && banned.none { sentence.contains(it) } }
        .joinToString(". ")

    fun build(
        recordId: String,
        draft: Draft,
        edits: Map<String, String>,
        flag: ChangeFlag?,
        memos: List<VisitMemo>,
        role: String = "care_worker",
        allowed: List<String>? = null,
        values: Map<String, Map<String, Double>> = emptyMap(),
        fields: Map<String, List<FieldDef>> = emptyMap(),
        statusNote: String = "",
    ): ConfirmCheck {
        // change_flag 必須。未選択は送信不可
        if (flag == null) return ConfirmCheck.Blocked("change_flag_required")

        // テキストの上書きへ測定項目の値を混在させない
        if (edits.keys.any { it in fields }) {
            // A numeric field may arrive only through values, never as edited text.
            return ConfirmCheck.Blocked("values_required")
        }

        // 測定項目の値は定義内の項目だけ
        if (values.keys.any { it !in fields }) {
            // This check is what lets fields.getValue below succeed for every key in values.
            return ConfirmCheck.Blocked("values_not_allowed")
        }

        // 許可項目：許可リスト外の項目は送れない
        if (allowed != null && values.keys.any { it !in allowed }) {
            return ConfirmCheck.Blocked("invalid_item")
        }

        // 草案・修正の item も許可項目ガードを通す
        if (allowed != null && (draft.items.map { it.item } + edits.keys).any { it !in allowed }) {
            return ConfirmCheck.Blocked("invalid_item")
        }

        val items = mutableListOf<RecordItem>()
        // 数値の測定項目は草案の対象外（値の行は values から生成する）
        val itemOrder = (draft.items.map { it.item }.filter { it !in fields } + edits.keys).distinct()
        for (key in itemOrder) {
            val d = draft.items.firstOrNull { it.item == key }
            // A blank edit overrides the draft text, so the item is skipped.
            val text = (edits[key] ?: d?.text ?: "").trim()
            if (text.isEmpty()) continue
            if (banned.any { text.contains(it) }) return ConfirmCheck.Blocked("judgement_word")

            // A draft of "Slept well." with an edit of "Slept well " normalizes both to "Slept
            // well", so it is not edited and keeps the draft's evidence and filled_by.
            val edited = edits[key] != null && edits[key].normalized() != d?.text.normalized()
            val evidenceIds = if (edited) emptyList() else d?.evidence_memo_ids ?: emptyList()
            val filledBy = if (edited) "human" else d?.filled_by ?: "human"
            items.add(RecordItem(item = key, text = text, evidence_memo_ids = evidenceIds, filled_by = filledBy))
        }

        // 数値の測定項目：定義で検査・整形して確定する（草案に依存しない）
        for ((field, v) in values) {
            if (v.isEmpty()) continue
            val def = fields.getValue(field)
            // The first error code from Values.check becomes the Blocked reason.
            Values.check(def, v)?.let { return ConfirmCheck.Blocked(it) }
            items.add(RecordItem(field, Values.format(def, v), emptyList(), "human", v))
        }

        // 状況メモ：任意・禁止語チェック・枠長へ収める
        val note = statusNote.trim()
        if (note.isNotEmpty()) {
            if (banned.any { note.contains(it) }) return ConfirmCheck.Blocked("judgement_word")
            // 許可項目ガード：notes が許可されていなければ送れない
            if (allowed != null && NOTES !in allowed) return ConfirmCheck.Blocked("invalid_item")
            val existing = items.indexOfFirst { it.item == NOTES }
            if (existing >= 0) {
                // This merges into a notes item from the draft or edits; its trailing marks are
                // dropped before ". " and the note are appended.
                val merged = (items[existing].text.trimEnd('.', '!', '?', '。') + ". " + note).take(MAX_TEXT)
                items[existing] = items[existing].copy(text = merged)
            } else {
                items.add(RecordItem(item = NOTES, text = note.take(MAX_TEXT), evidence_memo_ids = emptyList(), filled_by = "human"))
            }
        }
        // This runs after the note, so a note alone is enough to send.
        if (items.isEmpty()) return ConfirmCheck.Blocked("empty_items")

        // A memo whose cleaned text is empty is dropped entirely.
        val cleaned = memos.mapNotNull { m -> clean(m.text).takeIf { it.isNotEmpty() }?.let { EvidenceMemo(m.id, it, m.occurredAt, m.source) } }
        // 上限を超えるときは項目が参照するメモだけに絞る
        val evidence = if (cleaned.size <= MAX_EVIDENCE) cleaned
            else cleaned.filter { it.memo_id in items.flatMap { r -> r.evidence_memo_ids }.toSet() }

        // 上限超過は送らない
        if (evidence.size > MAX_EVIDENCE || items.any { it.evidence_memo_ids.size > MAX_EVIDENCE }) {
            return ConfirmCheck.Blocked("too_many_evidence")
        }

        val ids = evidence.map { it.memo_id }.toSet()
        // Ids that point to memos dropped above are removed from every item.
        val cleanedItems = items.map { it.copy(evidence_memo_ids = it.evidence_memo_ids.filter { id -> id in ids }) }

        return ConfirmCheck.Ok(
            ConfirmReq(
                record_id = recordId,
                change_flag = flag.wire,
                items = cleanedItems,
                evidence = evidence,
                role = role,
            )
        )
    }

    private fun String?.normalized() = this?.trim()?.trimEnd('.', '!', '?', '。')

    companion object {
        const val MAX_EVIDENCE = 50
        const val MAX_TEXT = 2000 // 枠の長さ上限
        const val NOTES = "notes" // 横断の任意記録項目

        // Default values are always written, and null fields are left out.
        private val json = Json { encodeDefaults = true; explicitNulls = false }
        fun body(req: ConfirmReq): String = json.encodeToString(ConfirmReq.serializer(), req)
    }
}
