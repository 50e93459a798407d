/*
 * Sorts memo lines into structured picks without inventing meaning. `score` gives the length of
 * the longest alternative found in the text: the option, its stem, or its `says` entries. `best`
 * uses those scores to pick one option. `from` checks each line against the snack choice first,
 * then handles it by `c.kind`. Lines that match nothing gather in `rest`.
 */
package app.welrerex.draft

object AutoPick {

    /**
     * Removes one trailing "심", then one trailing "기", then trims, so an option's shorter stem can
     * also match.
     */
    private fun stem(s: String) = s.removeSuffix("심").removeSuffix("기").trim()

    internal fun score(option: String, says: Map<String, List<String>>, text: String): Int {
        val alts = buildList {
            add(option); add(stem(option))
            says[option]?.let { addAll(it) }
        }
        // Empty alternatives are skipped because an empty string is contained in any text and
        // would always score.
        return alts.filter { it.isNotEmpty() && it in text }.maxOfOrNull { it.length } ?: 0
    }

    internal fun best(options: List<String>, says: Map<String, List<String>>, text: String): String? {
        val scored = options.map { it to score(it, says, text) }.filter { it.second > 0 }
        val top = scored.maxOfOrNull { it.second } ?: return null
        // Ties at the top score give null instead of guessing, e.g. two options both scoring 2.
        return scored.singleOrNull { it.second == top }?.first
    }

    /**
     * 메모 줄에서 고를 수 있는 것만 골라요. 뜻을 지어내지 않아요.
     * 못 고른 줄은 이어 붙여서 [Picked] 에 따로 담겨요.
     */
    fun from(
        c: ItemChoices,
        lines: List<MemoLine>,
        w: Words = Words(),
        nowRow: (Int?) -> String? = { null },  // 그 시각의 row 이름을 돌려주면 돼요
    ): Picked {
        var rows = emptyMap<String, RowPick>()
        val snacks = mutableListOf<SnackPick>()
        val rest = mutableListOf<MemoLine>()

        for (m in lines) {
            val t = m.text

            val sn = c.snack
            if (sn != null && sn.label.isNotEmpty() && sn.label in t) {
                val v = best(sn.values, sn.says, t)
                val wh = best(sn.whens, sn.says, t)
                if (v != null || wh != null) {
                    // Snack entries stop at `JournalConfig.MAX_SNACKS`, and later matching lines
                    // fall into `rest`.
                    if (snacks.size < JournalConfig.MAX_SNACKS) {
                        snacks += SnackPick(wh, "", v, m.hour, m.voice)
                        continue
                    }
                    // 여섯 개를 넘으면 rest 로 보내요
                    rest += m
                    continue
                }
                // The label matched but neither a value nor a time was found, so the line goes to
                // `rest` and is never tried as a row.
                rest += m; continue
            }

            when (c.kind) {
                "rows" -> {
                    val named = c.rows.filter { it != w.other && score(it, c.says, t) > 0 }
                    val v = best(c.values, c.says, t)
                    val targets = named.filter { it !in c.off }.ifEmpty {
                        // The fallback applies only when no row is named: the row for the line's
                        // hour is used if it is in `c.live`. If only off rows are named, targets
                        // stay empty.
                        if (named.isEmpty() && v != null) listOfNotNull(nowRow(m.hour)?.takeIf { it in c.live }) else emptyList()
                    }
                    if (targets.isNotEmpty() && v != null) {
                        // The map `+=` replaces existing keys, so a later line overrides an
                        // earlier pick for the same row.
                        rows += targets.associateWith { RowPick(v, "", m.hour, m.voice) }
                    } else if (named.isNotEmpty() && v != null && named.all { it in c.off }) {
                        // 끈 row 만 골랐어요 — 어디에도 싣지 않아요
                    } else {
                        rest += m
                    }
                }
                "picks" -> {
                    val ps = c.picks.filter { score(it, c.says, t) > 0 }
                    if (ps.isNotEmpty()) rows += ps.associateWith { RowPick(it, "", m.hour, m.voice) }
                    else rest += m
                }
                else -> rest += m
            }
        }

        // Leftover texts are joined with ". " after trailing periods are trimmed. The hour comes
        // from the first leftover line, and voice is true if any leftover line was voice.
        return Picked(false, rows, snacks,
            rest.joinToString(". ") { it.text.trim().trimEnd('.') }, rest.firstOrNull()?.hour,
            rest.any { it.voice })
    }
}
