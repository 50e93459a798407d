package app.welrerex.draft

import kotlinx.serialization.json.Json

object Choices {
    // Unknown keys in the choice book are skipped.
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(text: String): ChoiceBook = json.decodeFromString<ChoiceBook>(text)

    /** Moves a saved pick onto the current choices. Rows, picks and snack
     *  values that still exist come back under their moved names; what no
     *  longer fits is appended to the free text `other`. Returns [p] itself
     *  when nothing changed. */
    fun migrate(c: ItemChoices, p: Picked, w: Words = Words()): Picked {
        val keep = mutableListOf<String>()
        val rows = linkedMapOf<String, RowPick>()
        when (c.kind) {
            "rows" -> for ((row, pick) in p.rows) {
                val mv = c.moved[row]?.takeIf { it in c.rows } ?: row
                // A row that no longer exists, or whose moved name is already taken by an earlier
                // row, is not dropped: its name and text go into the free text.
                if (mv !in c.rows || mv in rows) {
                    keep += listOf(row, migrateText(w, pick)).filter(String::isNotEmpty).joinToString(" ")
                    continue
                }
                var np = pick
                if (pick.value != w.other) {
                    val mp = c.moved[pick.value]?.takeIf { it in c.values } ?: pick.value
                    // A value that is no longer listed becomes "other", with the old value kept as
                    // its free text.
                    np = if (mp in c.values) {
                        if (mp == pick.value) pick else pick.copy(value = mp)
                    } else pick.copy(value = w.other, other = pick.value)
                }
                rows[mv] = np
            }
            "picks" -> for ((pickName, pick) in p.rows) {
                val mp = c.moved[pickName]?.takeIf { it in c.picks } ?: pickName
                if (mp !in c.picks || mp in rows) {
                    // A second pick that moves onto an already placed name is dropped entirely,
                    // since that pick is already present.
                    if (mp !in rows) keep += pickName
                    continue
                }
                // In picks mode the stored value always equals the pick's name, so a moved pick
                // also gets its value renamed.
                rows[mp] = if (mp == pickName) pick else pick.copy(value = mp)
            }
            else -> for ((row, pick) in p.rows) {
                // without rows or picks every pick folds into the free text
                keep += listOf(row, migrateText(w, pick)).filter(String::isNotEmpty).distinct().joinToString(" ")
            }
        }
        // Without snack choices, every snack is folded into the free text and the snack list comes
        // back empty.
        val snacks = c.snack?.let { sn -> p.snacks.map { s ->
            val at = s.at?.let { sn.moved[it]?.takeIf { m -> m in sn.whens } ?: it }
            val am = s.amount?.let { sn.moved[it]?.takeIf { m -> m in sn.values } ?: it }
            // An unknown "when" moves into atOther, but an unknown amount has no such slot, so it
            // is cleared and its text goes into the free text.
            val ns = if (at != null && at != w.other && at !in sn.whens)
                s.copy(at = w.other, atOther = at) else s.copy(at = at)
            if (am != null && am != w.other && am !in sn.values) {
                keep += "${sn.label} $am"
                ns.copy(amount = null)
            } else ns.copy(amount = am)
        } } ?: run {
            for (s in p.snacks) {
                val at = when (val a = s.at) { null -> null; w.other -> s.atOther.trim(); else -> a }
                keep += listOfNotNull(at, if (s.amount == w.other) s.amountOther.trim() else s.amount).filter(String::isNotEmpty).joinToString(" ")
            }
            emptyList()
        }
        val kept = keep.filterNot(String::isBlank)
        val other = if (kept.isEmpty()) p.other else
            (listOf(p.other.trim().trimEnd('.')).filter(String::isNotEmpty) + kept).joinToString(". ")
        val np = p.copy(rows = rows, snacks = snacks, other = other)
        // Returning the same instance when nothing changed lets callers detect a no-op by
        // identity.
        return if (np == p) p else np
    }

    // The text of a row pick: its free text when "other" was picked, else its value.
    private fun migrateText(w: Words, pick: RowPick): String =
        if (pick.value == w.other) pick.other.trim() else pick.value

    fun entries(c: ItemChoices, p: Picked, w: Words = Words()): List<Entry> {
        val out = mutableListOf<Entry>()
        if (p.none) {
            out += Entry("none", w.none, p.hour, p.voice)
        } else {
            if (c.kind == "rows") for (row in c.live) {
                val pick = p.rows[row] ?: continue
                val v = when {
                    // Picking "other" with blank text shows nothing for that row.
                    pick.value == w.other -> pick.other.trim().ifEmpty { null }
                    pick.value in c.values -> pick.value
                    else -> null
                } ?: continue
                // The "row:" and "snack:" ids are parsed back by withHour and compose, so their
                // format must stay in step.
                out += Entry("row:$row", "$row $v", pick.hour, pick.voice)
            }
            if (c.kind == "picks") c.picks.forEach { pick ->
                val e = p.rows[pick] ?: return@forEach
                out += Entry("row:$pick", pick, e.hour, e.voice)
            }
            // At most 6 snacks are shown, matching the cap in addSnack.
            c.snack?.let { sn -> p.snacks.take(JournalConfig.MAX_SNACKS).forEachIndexed { i, s ->
                val at = when { s.at == w.other -> s.atOther.trim().ifEmpty { null }; s.at in sn.whens -> s.at; else -> null }
                val am = when { s.amount == w.other -> s.amountOther.trim().ifEmpty { null }; s.amount in sn.values -> s.amount; else -> null }
                if (at != null || am != null)
                    out += Entry("snack:$i", sn.label + (if (at != null) "($at)" else "")
                        + (if (am != null) " $am" else ""), s.hour, s.voice)
            } }
        }
        p.other.trim().takeIf(String::isNotEmpty)?.let {
            out += Entry("other", it, p.hour, p.voice, free = true)
        }
        return out
    }

    /** Joins the entries into one text: fixed entries separated by " · ",
     *  each with its hour when `hours` is set, then the free entries as a
     *  second sentence. `note` follows the last row entry whose picked value
     *  is one of the listed values. */
    fun compose(c: ItemChoices, p: Picked, w: Words = Words(), hours: Boolean = false): String {
        val es = entries(c, p, w)
        val show = { e: Entry -> if (hours && e.hour != null) "${e.text}(${hourText(w, e.hour)})" else e.text }
        val fixed = es.filter { !it.free }
        // index of the last row entry whose value is a listed option
        val noteAt = if (c.note.isEmpty()) -1 else fixed.indexOfLast { e ->
            e.id.startsWith("row:") && c.values.contains(p.rows[e.id.removePrefix("row:")]?.value) }
        // The note is appended directly to that entry with no separator.
        val s0 = fixed.withIndex().joinToString(" · ") { (i, e) -> show(e) + if (i == noteAt) c.note else "" }
        val s1 = es.filter { it.free }.joinToString(". ", transform = show)  // each entry its own sentence
        return listOf(s0, s1).filter(String::isNotEmpty).joinToString(". ")
    }

    /** Tap a row option: same answer toggles off (and its spelling goes). */
    fun tapRow(p: Picked, row: String, value: String, hour: Int?): Picked {
        val old = p.rows[row]
        // Tapping the same value again removes the whole row, including its free text and hour.
        return if (old?.value == value) p.copy(rows = p.rows - row)
        else p.copy(none = false, rows = p.rows + (row to RowPick(value, old?.other ?: "", old?.hour ?: hour)))
    }

    fun tapNone(p: Picked, hour: Int?) =
        if (p.none) p.copy(none = false) else Picked(true, other = p.other, hour = p.hour ?: hour)

    /**
     * Free text is only stored on a row that already has a pick, and is capped at 100 characters.
     */
    fun rowOther(p: Picked, row: String, text: String) = p.rows[row]
        ?.let { p.copy(rows = p.rows + (row to it.copy(other = text.take(JournalConfig.ROW_OTHER_MAX)))) } ?: p

    fun setOther(p: Picked, text: String, hour: Int?) =
        p.copy(other = text.take(JournalConfig.OTHER_MAX), hour = p.hour ?: hour)

    fun addSnack(p: Picked, hour: Int?) =
        if (p.snacks.size >= JournalConfig.MAX_SNACKS) p else p.copy(none = false, snacks = p.snacks + SnackPick(hour = hour))

    /**
     * An index out of range leaves p unchanged.
     */
    fun setSnack(p: Picked, i: Int, s: SnackPick) = if (i !in p.snacks.indices) p else p.copy(
        snacks = p.snacks.mapIndexed { j, old -> if (j == i) s.copy(atOther = s.atOther.take(JournalConfig.ROW_OTHER_MAX), amountOther = s.amountOther.take(JournalConfig.ROW_OTHER_MAX)) else old })

    fun removeSnack(p: Picked, i: Int) =
        if (i !in p.snacks.indices) p else p.copy(snacks = p.snacks.filterIndexed { j, _ -> j != i })

    /** The hour in words: `w.hour` with "%d" replaced by the hour. */
    fun hourText(w: Words, hour: Int) = w.hour.replace("%d", hour.toString())

    /** Moves an hour by `by`, kept within 0..23; no hour counts as 0. */
    fun shiftHour(hour: Int?, by: Int) = ((hour ?: 0) + by).coerceIn(0, 23)

    /** Sets the hour of the entry with `id`; hours outside 0..23 and unknown
     *  ids leave `p` as it is. */
    fun withHour(p: Picked, id: String, hour: Int): Picked {
        if (hour !in 0..23) return p
        return when {
            id == "none" -> p.copy(hour = hour)
            id == "other" -> p.copy(hour = hour)
            id.startsWith("row:") -> p.rows[id.removePrefix("row:")]
                ?.let { p.copy(rows = p.rows + (id.removePrefix("row:") to it.copy(hour = hour))) } ?: p
            id.startsWith("snack:") -> id.removePrefix("snack:").toIntOrNull()
                ?.takeIf { it in p.snacks.indices }?.let { i ->
                    p.copy(snacks = p.snacks.mapIndexed { j, s -> if (j == i) s.copy(hour = hour) else s }) } ?: p
            else -> p
        }
    }
}
