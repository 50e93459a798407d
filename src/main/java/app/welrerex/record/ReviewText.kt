package app.welrerex.record

import app.welrerex.draft.Draft
import app.welrerex.draft.FieldDef
import app.welrerex.draft.SummaryLine
import app.welrerex.draft.Values

// 확인 카드에 적을 줄 — labels 순서대로, 빈 칸은 '' 로 둔다.
object ReviewText {

    fun lines(
        labels: Map<String, String>,
        draft: Draft,
        edits: Map<String, String>,
        fields: Map<String, List<FieldDef>> = emptyMap(),
        vals: Map<String, Map<String, String>> = emptyMap(),
    ): List<SummaryLine> = labels.map { (key, label) ->
        val specs = fields[key]
        // With field specs, non-numeric values are dropped and edits or draft text are ignored;
        // otherwise an edit wins over draft text, and missing both gives "".
        val value = if (specs != null) {
            // 입력칸 기록 — 숫자로 읽히는 값만 모아 항목 틀대로 형식화해 한 줄로
            Values.format(specs, (vals[key] ?: emptyMap()).mapNotNull { (k, v) -> v.toDoubleOrNull()?.let { k to it } }.toMap())
        } else {
            (edits[key] ?: draft.items.find { it.item == key }?.text ?: "").trim()
        }
        SummaryLine(key, label, value, false)
    }
}
