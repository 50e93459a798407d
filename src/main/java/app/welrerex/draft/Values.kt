package app.welrerex.draft

import java.util.Locale
import kotlin.math.abs

/** 필드 정의(FieldDef)에 따른 수치 검증·표기·역파싱. */
object Values {
    fun check(fields: List<FieldDef>, values: Map<String, Double>): String? {
        if (values.isEmpty()) return "empty_values"
        for ((k, v) in values) {
            // Stops at the first bad entry; any key not in fields fails the whole map.
            val f = fields.firstOrNull { it.key == k } ?: return "unknown_value"
            if (!v.isFinite() || v < f.min || v > f.max) return "value_out_of_range"
            // Division is inexact, so a 1e-6 tolerance applies: step 0.5 accepts 37.5 (75.0) but
            // rejects 37.3 (74.6).
            if (abs(v / f.step - Math.round(v / f.step)) > 1e-6) return "value_step"
        }
        return null
    }

    /** step이 1 미만이면 소수 1자리, 아니면 정수로 표기한다. */
    private fun decimals(f: FieldDef): Int = if (f.step < 1.0) 1 else 0

    /** 필드 입력 검증 — 빈값은 오류 없음, 숫자가 아니면 범위 밖으로 보고, 나머지는 check에 맡긴다. */
    fun fieldError(f: FieldDef, raw: String): String? {
        if (raw.isBlank()) return null
        val v = raw.trim().toDoubleOrNull() ?: return "value_out_of_range"
        return check(listOf(f), mapOf(f.key to v))
    }

    /** "최소 ~ 최대" — 입력 도우미 문구. */
    fun rangeText(f: FieldDef): String {
        val d = decimals(f)
        // Locale.ROOT keeps a dot separator so parse can read the text back.
        val lo = "%.${d}f".format(Locale.ROOT, f.min)
        val hi = "%.${d}f".format(Locale.ROOT, f.max)
        return "$lo ~ $hi"
    }

    /** "라벨 값 · 라벨 값" — 값이 있는 필드만 필드 순서대로 표기한다. */
    fun format(fields: List<FieldDef>, values: Map<String, Double>): String =
        fields.filter { values.containsKey(it.key) }.joinToString(" · ") { f ->
            val d = decimals(f)
            val s = "%.${d}f".format(Locale.ROOT, values.getValue(f.key))
            "${f.label} $s"
        }

    /** format 규칙의 역연산 — 라벨이 맞지 않거나 숫자가 아닌 조각은 건너뛴다. */
    fun parse(fields: List<FieldDef>, text: String): Map<String, Double> {
        val out = mutableMapOf<String, Double>()
        for (part in text.split(" · ")) {
            // The first field whose label plus a space prefixes the piece wins; a repeated label
            // overwrites earlier values.
            val f = fields.firstOrNull { part.startsWith(it.label + " ") } ?: continue
            part.substring(f.label.length + 1).toDoubleOrNull()?.let { out[f.key] = it }
        }
        return out
    }
}
