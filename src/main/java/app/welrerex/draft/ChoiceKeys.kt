package app.welrerex.draft

// Stable versioned keys for the patient's answers.
//
// Answers are stored as keys instead of the visible words, so a
// translated or reworded copy still maps to the same answer.
object ChoiceKeys {

    // Reserved codes; they never come from a choice book.
    // UNKNOWN marks a text that has no valid key.
    const val NONE = "none"
    const val OTHER = "other"
    const val UNDO = "undo"
    const val UNKNOWN = "unknown"

    // A valid key: lowercase letters, digits and underscores, 1 to 16 long.
    val KEY = Regex("^[a-z0-9_]{1,16}$")

    // The key for a visible text, OTHER for the "other" word, or the
    // unknown marker when the text has no valid key.
    fun key(keys: Map<String, String>, text: String, w: Words = Words()): String {
        // Checked before the map, so the "other" word needs no entry in keys; check() skips it
        // too.
        if (text == w.other) return OTHER
        val k = keys[text] ?: return UNKNOWN
        return if (KEY.matches(k)) k else UNKNOWN
    }

    // Version prefix, clamped to 0..999.
    private fun v(version: Int): String = "c" + version.coerceIn(0, 999)

    /**
     * Example: version 3, row "Morning" with key "am", value "Two" with key "two" gives
     * "c3.am.two"; version 1200 gives "c999".
     */
    fun row(version: Int, c: ItemChoices, w: Words, row: String, value: String): String =
        "${v(version)}.${key(c.keys, row, w)}.${key(c.keys, value, w)}"

    // A checkbox is a yes or nothing, so only the picked key is stored.
    fun pick(version: Int, c: ItemChoices, w: Words, pick: String): String =
        "${v(version)}.p.${key(c.keys, pick, w)}"

    // One snack slot; the slot number is clamped to 0..99.
    fun snackAmount(version: Int, sn: SnackChoices, w: Words, n: Int, amount: String): String =
        "${v(version)}.s${n.coerceIn(0, 99)}.a.${key(sn.keys, amount, w)}"

    fun snackWhen(version: Int, sn: SnackChoices, w: Words, n: Int, at: String): String =
        "${v(version)}.s${n.coerceIn(0, 99)}.w.${key(sn.keys, at, w)}"

    // Key for an entry id: "none", "other", "row:<text>" or "snack:<n>".
    fun entry(version: Int, c: ItemChoices, w: Words, entryId: String): String =
        when {
            // The reserved codes pass through bare, with no version prefix.
            entryId == NONE || entryId == OTHER -> entryId
            entryId.startsWith("row:") ->
                "${v(version)}.${key(c.keys, entryId.removePrefix("row:"), w)}"
            entryId.startsWith("snack:") ->
                "${v(version)}.s${entryId.removePrefix("snack:").toIntOrNull()?.coerceIn(0, 99) ?: 0}"
            else -> UNKNOWN
        }

    // Entry key with the hour, clamped to 0..23.
    fun at(version: Int, c: ItemChoices, w: Words, entryId: String, hour: Int): String =
        "${entry(version, c, w, entryId)}.h${hour.coerceIn(0, 23)}"

    /**
     * The "auto." prefix keeps these keys apart from answers with the same entry.
     */
    fun auto(version: Int, c: ItemChoices, w: Words, entryId: String): String =
        "auto.${entry(version, c, w, entryId)}"

    // One answer key together with whether it was given by voice.
    data class Final(val value: String, val voice: Boolean)

    /**
     * Output order is rows, picks, snacks, then other; with none set, only NONE and maybe OTHER
     * are returned.
     */
    fun finals(version: Int, c: ItemChoices, w: Words, p: Picked): List<Final> {
        val out = mutableListOf<Final>()
        if (p.none) out += Final(NONE, p.voice)
        else {
            if (c.kind == "rows") for (r in c.live) {
                val row = p.rows[r] ?: continue
                // Other with no words is no answer.
                if (if (row.value == w.other) row.other.isNotBlank() else c.values.contains(row.value))
                    out += Final(row(version, c, w, r, row.value), row.voice)
            }
            // An unticked pick sends nothing.
            if (c.kind == "picks") for (x in c.picks) {
                val pk = p.rows[x] ?: continue
                out += Final(pick(version, c, w, x), pk.voice)
            }
            c.snack?.let { sn ->
                // Only the first six snack slots are counted.
                for ((n, s) in p.snacks.take(JournalConfig.MAX_SNACKS).withIndex()) {
                    if (if (s.at == w.other) s.atOther.isNotBlank() else sn.whens.contains(s.at))
                        // n comes from the first six slots, so it is 0..5 and the clamp never
                        // changes it.
                        out += Final(snackWhen(version, sn, w, n, s.at!!), s.voice)
                    if (if (s.amount == w.other) s.amountOther.isNotBlank() else sn.values.contains(s.amount))
                        out += Final(snackAmount(version, sn, w, n, s.amount!!), s.voice)
                }
            }
        }
        // Other medicine is its own answer, only when words were written.
        if (p.other.isNotBlank()) out += Final(OTHER, p.voice)
        return out
    }

    // Answers for the rows listed as off; empty when nothing applies.
    fun offs(version: Int, c: ItemChoices, w: Words, p: Picked): List<Final> {
        // Only "rows" items have off rows, and none overrides every row answer.
        if (p.none || c.kind != "rows" || c.off.isEmpty()) return emptyList()
        val out = mutableListOf<Final>()
        // Off names that are not rows of the item are skipped, not reported.
        for (s in c.off.filter { c.rows.contains(it) }) {
            val r = p.rows[s] ?: continue
            if (if (r.value == w.other) r.other.isNotBlank() else c.values.contains(r.value))
                out += Final(row(version, c, w, s, r.value), r.voice)
        }
        return out
    }

    // The answer keys a voice command stands for.
    fun voice(version: Int, book: ChoiceBook, cmd: VoiceCommand, snackIndex: Int = 0): List<String> {
        val w = book.words
        return when (cmd) {
            is VoiceCommand.SetRows ->
                book.items[cmd.item]?.let { i -> cmd.rows.map { row(version, i, w, it, cmd.value) } } ?: emptyList()
            is VoiceCommand.SetPicks ->
                book.items[cmd.item]?.let { i -> cmd.picks.map { pick(version, i, w, it) } } ?: emptyList()
            is VoiceCommand.AddSnack -> book.items[cmd.item]?.snack?.let { s ->
                listOfNotNull(
                    cmd.at?.let { snackWhen(version, s, w, snackIndex, it) },
                    cmd.amount?.let { snackAmount(version, s, w, snackIndex, it) }
                )
            } ?: emptyList()
            is VoiceCommand.ItemNone -> listOf(NONE)
            // Undo is a single object, so it is matched by value, not with is.
            VoiceCommand.Undo -> listOf(UNDO)
            else -> emptyList()
        }
    }

    // Integrity of the book: within each list of an item, every text has
    // a valid key and no key is shared by two texts.
    fun problems(book: ChoiceBook): List<String> {
        val out = mutableListOf<String>()
        for ((item, c) in book.items) {
            check(out, book, item, c.keys, c.rows, c.values, c.picks)
            c.snack?.let { check(out, book, "$item.snack", it.keys, it.values, it.whens) }
        }
        return out
    }

    private fun check(
        out: MutableList<String>,
        book: ChoiceBook,
        item: String,
        keys: Map<String, String>,
        vararg lists: List<String>
    ) {
        for (list in lists) {
            // Each list is checked on its own, so the same text in rows and values is not flagged.
            val texts = list.filter { it != book.words.other }
            for (t in texts) {
                val k = keys[t]
                if (k == null || !KEY.matches(k)) out += "$item: $t"
            }
            // Two texts, one key: the patient could answer one and store
            // something else.
            for ((k, ts) in texts.groupBy { keys[it] }.filter { it.key != null && it.value.size > 1 })
                out += "$item: $k = ${ts.joinToString(" / ")}"
        }
    }
}
