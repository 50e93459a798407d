/*
 * Validates and normalises up to three guardians against the relation picks in a WriterBook, then
 * turns them into analytics event strings. clean is the shared first step: done, events and
 * label-free checks all work on its output, while needs checks the saved list as given. Relation
 * keys reach events only after matching WriterRules.KEY; otherwise they become "unknown".
 */
package app.welrerex.draft

object GuardianRules {
    const val MAX = 3
    const val NAME_MAX = 10
    const val OTHER_MAX = 20
    const val OTHER = "other"
    const val SHARE_FAIL = "share_fail"

    val SEND = listOf("1", "2", "3p")
    val SOS = listOf("1", "2", "3p", "same")
    val ORDER = listOf("seq", "all", "any")

    /**
     * Matches a digit, five or more digits, spaces or hyphens, then a digit, so only runs of seven
     * or more characters go; "Ann 555-1234" becomes "Ann " and short numbers such as ages stay.
     */
    private val PHONE = Regex("\\d[\\d\\s-]{5,}\\d")

    /**
     * Clamps into 0..size-1 and returns 0 for an empty list, e.g. active 5 with size 3 gives 2.
     */
    fun voiceSlot(active: Int, size: Int): Int =
        active.coerceIn(0, (size - 1).coerceAtLeast(0))

    fun rels(b: WriterBook): List<WriterPick> = b.family + b.friend

    /**
     * OTHER is accepted even when the book has no such pick.
     */
    fun relOk(b: WriterBook, rel: String): Boolean =
        rel == OTHER || rels(b).any { it.key == rel }

    fun needsText(rel: String): Boolean =
        rel == OTHER || rel == WriterRules.FRIEND_OTHER

    fun ok(b: WriterBook, g: Guardian): Boolean =
        g.name.isNotBlank() && relOk(b, g.rel) && (!needsText(g.rel) || g.relOther.isNotBlank())

    fun blank(g: Guardian): Boolean =
        g.name.isBlank() && g.rel.isBlank() && g.relOther.isBlank()

    /**
     * Blank rows are dropped before the cap so they take no slot; relOther is emptied whenever the
     * relation needs no text.
     */
    fun clean(list: List<Guardian>): List<Guardian> =
        list.filterNot(::blank).take(MAX).map {
            Guardian(
                name = noPhone(it.name).trim().take(NAME_MAX),
                rel = it.rel,
                relOther = if (needsText(it.rel)) noPhone(it.relOther).trim().take(OTHER_MAX) else "",
            )
        }

    fun noPhone(text: String): String = PHONE.replace(text, "")

    fun done(
        b: WriterBook,
        list: List<Guardian>,
        ack: Boolean,
        a: GuardianAnswers,
    ): Boolean {
        val c = clean(list)
        // The size check catches truncation: four filled rows clean to three, so the result is
        // false. ok runs on cleaned values, so a name that was only a phone number fails.
        val valid = c.isNotEmpty() && c.size == list.count { !blank(it) } && c.all { ok(b, it) }
        return valid && ack && a.complete
    }

    fun needs(
        b: WriterBook,
        saved: List<Guardian>,
        ack: Boolean,
        a: GuardianAnswers,
        cleared: Boolean = false,
    ): Boolean =
        !cleared && rels(b).isNotEmpty() &&
            (saved.isEmpty() || saved.any { !ok(b, it) } || !ack || !a.complete)

    fun rel(key: String): String =
        "guard.rel." + if (WriterRules.KEY.matches(key)) key else "unknown"

    fun events(
        list: List<Guardian>,
        ackSeconds: Long,
        a: GuardianAnswers,
    ): List<String> {
        val c = clean(list)
        return buildList {
            add("guard.n" + c.size)
            addAll(c.map { rel(it.rel) })
            // Duration is clamped, so 5000 seconds logs "guard.ack.d3600".
            add("guard.ack.d" + ackSeconds.coerceIn(0, 3600))
            // Unanswered questions add no event.
            a.send?.let { add("gq_send.$it") }
            a.sos?.let { add("gq_sos.$it") }
            a.order?.let { add("gq_order.$it") }
        }
    }

    fun sendEvents(picked: List<Guardian>): List<String> {
        if (picked.isEmpty()) return emptyList()
        return buildList {
            // The count is capped at MAX even though the list itself is not cut.
            add("guard.to.n" + picked.size.coerceIn(0, MAX))
            addAll(picked.map { "guard.to." + if (WriterRules.KEY.matches(it.rel)) it.rel else "unknown" })
        }
    }

    fun shareLog(ok: Boolean, picked: List<Guardian>): List<String> =
        if (ok) sendEvents(picked) else emptyList()

    /** Single-select toggle: tapping the picked slot clears it, any other slot replaces it. */
    fun pickOne(cur: Set<Int>, tapped: Int): Set<Int> =
        if (tapped in cur) emptySet() else setOf(tapped)

    /** Readable guardian line: name(relationship). A known relation resolves to its label; other uses the typed relation, or `otherLabel` when blank. */
    fun label(b: WriterBook, g: Guardian, otherLabel: String): String {
        val r = if (needsText(g.rel)) g.relOther.ifBlank { otherLabel }
            else rels(b).firstOrNull { it.key == g.rel }?.label ?: otherLabel
        return "${g.name}($r)"
    }
}
