/*
 * Decodes button JSON once at construction into filtered rows and a key map, which of() then
 * probes with kind, name and the query value.
 */
package app.welrerex.record

import kotlinx.serialization.json.Json

/** ボタンの (kind,name,value)→id マップ。id が B＋3〜5桁の行だけを取り込み、読めない・空の入力は
 * 空のマップになる。照合時は値のバージョン表記を正規化する。 */
class ButtonIds(text: String?) {
    /**
     * Any decode failure gives no rows; the id filter runs after the catch, so rows such as B12 or
     * B123456 are dropped either way.
     */
    val rows: List<ButtonRow> = try {
        if (text != null) Json { ignoreUnknownKeys = true }.decodeFromString<ButtonFile>(text).buttons
        else emptyList()
    } catch (e: Throwable) { emptyList() }.filter { ID.matches(it.id) }

    /**
     * Duplicate keys keep the last row; stored values are keyed as written, and only the query
     * value in of() passes through normalize.
     */
    private val map: Map<String, String> =
        rows.associate { "${it.kind}|${it.name}|${it.value}" to it.id }

    /** (kind,name,value)→id。完全一致が無ければ (kind,name) の "*" にフォールバック。
     * KINDS に無い kind・未登録は null。 */
    fun of(kind: String, name: String, value: String?): String? {
        if (kind !in KINDS) return null
        return map["$kind|$name|${normalize(value)}"] ?: map["$kind|$name|*"]
    }

    companion object {
        // id を引ける kind
        val KINDS = setOf("tap", "voice", "item_set", "edit", "delete")
        private val VERSION = Regex("""^c\d+\.""")     // 先頭の c5. → c.
        private val SNACK = Regex("""\.s\d+\.""")      // .s3. → .s.
        val ID = Regex("""^B\d{3,5}$""")

        fun normalize(value: String?): String =
            (value ?: "").replace(VERSION, "c.").replace(SNACK, ".s.")
    }
}
