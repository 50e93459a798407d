package app.welrerex.draft

import app.welrerex.record.CareWords
import app.welrerex.record.StatusChange

/**
 * Turns one spoken sentence into a [VoiceCommand].
 *
 * Everything it understands comes from the book: command wordings, typo
 * fixes and each item's choices.
 *
 * [commandOf] maps a whole utterance to a command name. [parse] does the same
 * first, then reads step and field words in the light of the screen the carer
 * is looking at.
 */
class VoiceParser(
    private val book: ChoiceBook,
    // Field labels, used to tell whether a sentence names a field.
    private val labels: Map<String, String> = emptyMap(),
    // The current book; journal sentences are read against its items.
    // Defaults to the book the parser was built with.
    private val live: () -> ChoiceBook = { book },
    // The meal row currently chosen, or null.
    private val mealNow: () -> String? = { null },
) {
    private val words = book.words

    // Typo fixes from the book, applied before anything is matched.
    private val fixes = CareWords.compile(book.typos)

    // Each command wording, as a key, to the command it stands for.
    private val phrases: Map<String, String> = book.commands
        .flatMap { (command, wordings) -> wordings.map { CareWords.key(it) to command } }
        .toMap()

    // A sentence ending in the word for "other", optionally followed by 칸/란
    // and a particle (이요 / 요 / 에 / 로). Group 1 is what comes before it.
    private val otherEnd = Regex(
        "^(.*?)\\s*" + Regex.escape(words.other) + "\\s*(?:칸|란)?\\s*(?:이요|요|에|로)?$",
    )

    /** Sample wordings: each command's first wording, then the items' choices. */
    fun hints(max: Int = 100): List<String> {
        val commands = book.commands.values.mapNotNull { it.firstOrNull() }
        val choices = book.items.values.flatMap { choices ->
            choices.rows + choices.values + choices.picks + listOfNotNull(choices.snack?.label)
        }
        return (commands + choices)
            .filter { it.isNotBlank() && it != words.other }
            .distinct()
            .take(max)
    }

    fun parse(raw: String, ctx: VoiceContext): VoiceCommand {
        val said = raw.trim()
        if (said.isEmpty()) return VoiceCommand.Other(said)

        // Spoken numbers first, so later rules see digits.
        val normalized = VoiceNumbers.normalize(said)

        // Fix misheard words before any lookup.
        val (text, held) = if (fixes.isEmpty()) {
            CareWords.fixAll(normalized)
        } else {
            CareWords.fixAll(normalized, fixes)
        }

        // Whole-utterance commands are checked before steps or field words, so a command wording
        // always wins. A name not listed here falls through.
        when (phrase(CareWords.key(text))) {
            "no" -> return VoiceCommand.No
            "up" -> return VoiceCommand.Scroll(false)
            "yes" -> return VoiceCommand.Yes
            "back" -> return VoiceCommand.Back
            "down" -> return VoiceCommand.Scroll(true)
            "edit" -> return VoiceCommand.Edit
            "next" -> return VoiceCommand.Next
            "none" -> return VoiceCommand.ItemNone(null)
            "send" -> return VoiceCommand.Send
            "stop" -> return VoiceCommand.Stop
            "undo" -> return VoiceCommand.Undo
            "draft" -> return VoiceCommand.Draft
            "retry" -> return VoiceCommand.Retry
            "confirm" -> return VoiceCommand.Confirm
        }

        STEP.find(text)?.let { return VoiceCommand.GoStep(it.groupValues[1].toInt()) }
        // The lookbehind stops "13칸" from reading as 3 rows.
        MED_CELLS.find(text)?.let { return VoiceCommand.MedRows(it.groupValues[1].toInt()) }

        // Field words only count on the screen they belong to.
        val command = when (ctx.screen) {
            VoiceScreen.CONFIRM -> status(text)?.let { VoiceCommand.Status(it) }
            VoiceScreen.JOURNAL -> otherOf(text, ctx.item) ?: journal(text, held, ctx.item)
        }
        // Unrecognised input is returned trimmed but without number or typo fixes.
        return command ?: VoiceCommand.Other(said)
    }

    /** The command name a whole utterance stands for, or null. */
    fun commandOf(raw: String): String? =
        phrase(CareWords.key(VoiceNumbers.normalize(raw.trim())))

    /**
     * A key's command, also accepting it with one of the usual endings
     * (해주세요, 요, …) attached.
     */
    private fun phrase(key: String): String? {
        phrases[key]?.let { return it }
        for (ending in TAILS) {
            // The key must be longer than the ending, so an ending alone never looks up an empty
            // key. The first ending that leaves a known wording wins.
            if (key.length > ending.length && key.endsWith(ending)) {
                phrases[key.dropLast(ending.length)]?.let { return it }
            }
        }
        return null
    }

    /**
     * The status change a sentence describes. The longest matching wording
     * wins; a tie between different changes decides nothing.
     */
    private fun status(text: String): StatusChange? {
        // A short sentence that starts with the word for other means OTHER.
        val key = CareWords.key(text)
        val other = CareWords.key(words.other)
        // This is checked before the table, so a short "기타…" never reads as a status. Longer
        // sentences fall through to the wordings.
        if (key.startsWith(other) && key.length <= OTHER_MAX_KEY) return StatusChange.OTHER

        val hits = STATUS
            .map { (spoken, state) ->
                val word = CareWords.key(spoken)
                // A wording's score is its key length when found in the sentence. This lets "안
                // 좋아졌" (WORSE) outrank the "좋아졌" (BETTER) it contains.
                state to if (word in key) word.length else 0
            }
            .filter { it.second > 0 }
            .groupBy { it.first }
            .mapValues { (_, hits) -> hits.maxOf { it.second } }
        val longest = hits.values.maxOrNull() ?: return null
        // Two different changes tied at the longest length give null.
        return hits.filterValues { it == longest }.keys.singleOrNull()
    }

    /**
     * "… 기타": the free text for a field's "other" row. The words before the
     * word for other pick the row and the field.
     */
    private fun otherOf(text: String, current: String?): VoiceCommand? {
        // The word for other must end the sentence; the lazy group keeps the spaces before it out
        // of the note.
        val matched = otherEnd.matchEntire(text.trim()) ?: return null
        val note = matched.groupValues[1].trim()
        // Bare "other", or too much in front of it to be a row name.
        if (note.isEmpty()) return VoiceCommand.SayOther(null)
        // Returning null lets the journal reading try the sentence instead.
        if (CareWords.key(note).length > OTHER_HEAD_MAX) return null

        // For each rows field, the best-scoring live row the words point at.
        val rows = live().items.mapNotNull { (item, choices) ->
            if (choices.kind != "rows") return@mapNotNull null
            val hit = choices.live
                .filter {
                    it != words.other && it !in choices.hide &&
                        AutoPick.score(it, choices.says, note) > 0
                }
                .maxByOrNull { AutoPick.score(it, choices.says, note) }
            hit?.let { item to it }
        }
        // A named field wins, then the open one, then the only one.
        val pick = rows.filter { (item, _) -> named(item, note) }.singleOrNull()
            ?: rows.firstOrNull { it.first == current }
            ?: rows.singleOrNull()
        if (pick != null) return VoiceCommand.SayOther(pick.first, pick.second)

        // Several fields matched with no way to choose: ask which.
        if (rows.size > 1) return VoiceCommand.Unclear(rows.map { it.first })

        // No row matched: a field name alone still picks the field.
        val items = book.items.keys.filter { named(it, note) }
        return if (items.size == 1) VoiceCommand.SayOther(items.single()) else null
    }

    /** Whether the sentence names the field, by its label or its spoken names. */
    private fun named(item: String, text: String): Boolean {
        // The trailing space lets a spoken name stored with a trailing space match the last word.
        val padded = "$text "
        labels[item]?.takeIf { it.isNotEmpty() }?.let { if (padded.contains(it)) return true }
        return book.item_says[item].orEmpty().any { padded.contains(it) }
    }

    private fun journal(text: String, held: Boolean, current: String?): VoiceCommand? {
        val hits = live().items.mapNotNull { (item, choices) -> hit(item, choices, text) }
        // A hit whose field the sentence names counts above the rest.
        val namedHits = hits.filter { named(it.item, text) }
        val cur = hits.firstOrNull { it.item == current }
        val hit = when {
            namedHits.size == 1 -> {
                // Naming a field other than the open one that also matched is asked.
                if (cur != null && cur !== namedHits[0]) {
                    return VoiceCommand.Unclear(listOf(cur.item, namedHits[0].item))
                }
                namedHits[0]
            }
            namedHits.size > 1 -> return VoiceCommand.Unclear(namedHits.map { it.item })
            // With no field named, the open field wins over other matches.
            cur != null -> cur
            else -> {
                // Several matches, none named or open: ask.
                if (hits.size > 1) return VoiceCommand.Unclear(hits.map { it.item })
                hits.singleOrNull()
            }
        }
        if (hit == null) {
            // A sentence naming exactly one field and saying "none" clears it.
            val items = book.items.keys.filter { named(it, text) }
            // This only applies when no field was filled; "none" is found anywhere in the
            // sentence.
            if (items.size == 1 && NONE_SAYS.any { it in text }) {
                return VoiceCommand.ItemNone(items[0])
            }
            return null
        }

        // A snack reading wins over picks and rows.
        hit.snack?.let { (time, amount) ->
            return VoiceCommand.AddSnack(hit.item, time, amount, held)
        }

        if (hit.picks.isNotEmpty()) return VoiceCommand.SetPicks(hit.item, hit.picks, held)
        // A hit without a snack or picks always came from the rows branch, which builds a Hit only
        // once a value is found, so value is set here.
        return VoiceCommand.SetRows(hit.item, hit.rows, hit.value!!, held)
    }

    /** What the sentence fills in one field, or null if nothing. */
    private fun hit(key: String, c: ItemChoices, text: String): Hit? {
        val sn = c.snack
        // A snack label in the sentence settles this field as a snack; saying the label with no
        // amount or time gives no hit, not a rows or picks reading.
        if (sn != null && sn.label.isNotEmpty() && text.contains(sn.label)) {
            val amount = AutoPick.best(sn.values, sn.says, text)
            val at = AutoPick.best(sn.whens, sn.says, text)
            return if (amount != null || at != null) Hit(key, snack = at to amount) else null
        }
        when (c.kind) {
            "rows" -> {
                val said = c.rows.filter { it != words.other && AutoPick.score(it, c.says, text) > 0 }
                // Rows that are switched off do not count; the meal field
                // falls back to the meal chosen now when only its name is said.
                val rows = said.filter { it !in c.off }.ifEmpty {
                    if (said.isEmpty() && key == book.setup.meal.item && named(key, text)) {
                        listOfNotNull(mealNow()?.takeIf { it in c.live })
                    } else {
                        emptyList()
                    }
                }
                // Rows with no single value give no hit.
                val v = if (rows.isEmpty()) null else value(c, text)
                return v?.let { Hit(key, rows, it) }
            }
            "picks" -> {
                val picks = c.picks.filter { AutoPick.score(it, c.says, text) > 0 }
                return picks.takeIf { it.isNotEmpty() }?.let { Hit(key, picks = it) }
            }
        }
        return null
    }

    /**
     * The one value the sentence gives for a rows field. Numbers are matched
     * to percent, minute/hour and count values; a number with no matching
     * value, or numbers for more than one value, give null.
     */
    private fun value(c: ItemChoices, text: String): String? {
        val nums = LinkedHashSet<String>()
        var bad = false
        fun take(v: String?) {
            if (v != null) nums.add(v) else bad = true
        }

        if (c.values.any { PERCENT_VALUE.containsMatchIn(it) }) {
            for (m in NUMBER.findAll(text)) {
                val unit = m.groupValues[2]
                // A number followed by one of these units is not a percentage, so "30분" never
                // picks 30%. A bare number, or one followed by some other word, must match a value
                // starting with "N%", or the reading fails.
                if (unit.isNotEmpty() && unit != "%" && OTHER_UNITS.any { unit.startsWith(it) }) continue
                take(c.values.firstOrNull { it.startsWith(m.groupValues[1] + "%") })
            }
        }
        if (c.values.any { MINUTE_VALUE.containsMatchIn(it) }) {
            for (m in MINUTES.findAll(text)) {
                // Digits too long for an Int read as 0.
                val n = m.groupValues[1].toIntOrNull() ?: 0
                take(
                    c.values.firstOrNull { it.startsWith("${n}분") }
                        ?: c.values.firstOrNull { n >= 60 && it.contains("시간") },
                )
            }
            for (hour in HOURS.findAll(text)) {
                // Any "N시간" picks the first hour value, whatever N is.
                take(c.values.firstOrNull { it.contains("시간") })
            }
        }
        if (c.values.any { COUNT_VALUE.containsMatchIn(it) }) {
            for (m in COUNTS.findAll(text)) {
                val n = m.groupValues[1].toIntOrNull() ?: 0
                // Past the highest count value, that value still applies.
                take(
                    c.values.firstOrNull { it.startsWith("${n}회") }
                        ?: c.values.lastOrNull { COUNT_VALUE.containsMatchIn(it) }?.takeIf {
                            // A count past the highest "N회" value falls back to that value: with
                            // 1회, 2회 and 3회, "5번" gives 3회. A count at or below it with no exact
                            // value gives null, which makes the whole reading fail.
                            n > (COUNT_VALUE.find(it)?.groupValues?.get(1)?.toIntOrNull() ?: Int.MAX_VALUE)
                        },
                )
            }
        }

        // Any number that matched no value, or numbers pointing at two different values, give no
        // value at all. The same value said twice counts once, because the set drops duplicates.
        if (bad || nums.size > 1) return null
        if (nums.size == 1) {
            val v = nums.first()
            // Another value also spoken by its words makes it ambiguous.
            val others = c.values.filter { s ->
                s != v && (c.says[s].orEmpty() + listOfNotNull(s.takeIf { it.none { ch -> ch.isDigit() } }))
                    .any { text.contains(it) }
            }
            return if (others.isEmpty()) v else null
        }
        return AutoPick.best(c.values, c.says, text)
    }

    private data class Hit(
        val item: String,
        val rows: List<String> = emptyList(),
        val value: String? = null,
        val picks: List<String> = emptyList(),
        // (time, amount) for a snack field.
        val snack: Pair<String?, String?>? = null,
    )

    companion object {
        const val MEDICATION = "medication"

        // Longest text before the word for other still read as a row name.
        private const val OTHER_HEAD_MAX = 10

        // Longest status sentence that may start with the word for other.
        private const val OTHER_MAX_KEY = 8

        // "3번 칸": go to a step.
        private val STEP = Regex("""(\d+)\s*번\s*칸""")

        // "3칸" / "5칸": number of medication rows.
        private val MED_CELLS = Regex("""(?<!\d)([35])\s*칸""")

        // Endings a command wording may carry.
        private val TAILS = listOf(
            "해주세요", "해줘요", "해줘", "할게요", "할게", "합니다", "해요", "이요", "요",
        )

        // Wordings that say an item had none.
        private val NONE_SAYS = listOf("없음", "없어", "없습니다", "안 했", "안 하셨")

        // Status wordings; the longest one found in a sentence wins.
        private val STATUS = listOf(
            "안 좋아졌" to StatusChange.WORSE,
            "안 좋아지" to StatusChange.WORSE,
            "나빠졌" to StatusChange.WORSE,
            "더 안 좋" to StatusChange.WORSE,
            "좋아졌" to StatusChange.BETTER,
            "좋아지셨" to StatusChange.BETTER,
            "나아졌" to StatusChange.BETTER,
            "나아지셨" to StatusChange.BETTER,
            "변화 없" to StatusChange.SAME,
            "변함 없" to StatusChange.SAME,
            "그대로" to StatusChange.SAME,
            "똑같" to StatusChange.SAME,
            "평소와 같" to StatusChange.SAME,
        )

        // A number with an optional % or word right after it.
        private val NUMBER = Regex("""(\d+)\s*(%|[가-힣a-zA-Z]+)?""")

        // Units that mark a number as something other than a percentage.
        private val OTHER_UNITS = listOf(
            "분", "회", "번", "칸", "시", "개", "명", "일", "월", "년",
            "살", "세", "알", "째", "층", "호", "cc", "ml", "mg",
        )
        private val MINUTES = Regex("""(\d+)\s*분""")
        private val HOURS = Regex("""(\d+)\s*시간""")
        private val COUNTS = Regex("""(\d+)\s*(?:회|번)""")
        private val PERCENT_VALUE = Regex("""^\d+%""")
        private val MINUTE_VALUE = Regex("""^\d+분""")
        private val COUNT_VALUE = Regex("""^(\d+)회""")
    }
}
