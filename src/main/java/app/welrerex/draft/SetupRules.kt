package app.welrerex.draft

object SetupRules {
    const val BASE_OTHER_MAX = 20

    // Keeps only answers the book allows; anything else falls back to the book's defaults.
    fun clean(book: ChoiceBook, s: ElderSetup?): ElderSetup {
        val m = book.setup.meal
        val med = book.setup.medication
        val pickedBase = s?.base.orEmpty()
        val base =
            when {
                pickedBase in m.bases -> pickedBase
                // Typed text stands in for a base only when the book's other word was picked and
                // the text is not blank.
                pickedBase == book.words.other && !s?.baseOther.isNullOrBlank() -> pickedBase
                else -> m.base
            }
        // Typed text is kept only for the other answer, trimmed and cut to 20 characters.
        val baseOther = if (base != book.words.other) "" else s?.baseOther.orEmpty().trim().take(BASE_OTHER_MAX)
        // A missing row count, or one not in the allowed counts, becomes the book's default count.
        val rows = s?.medRows?.takeIf { it in med.counts } ?: med.count
        return ElderSetup(base, baseOther, rows)
    }

    // The name of what they had: the picked base, or the words they typed.
    fun baseText(book: ChoiceBook, s: ElderSetup): String = clean(book, s).let { if (it.base == book.words.other) it.baseOther else it.base }

    // Bake the choices into the book.
    fun book(
        book: ChoiceBook,
        setup: ElderSetup?,
        work: WorkSpan?,
    ): ChoiceBook {
        // Cleaning first means every branch below sees an allowed base and row count.
        val s = clean(book, setup)
        val m = book.setup.meal
        val med = book.setup.medication
        val items =
            book.items.mapValues { (key, item) ->
                when (key) {
                    // A non-default base strips absolute answers, and off keeps only the meals outside work
                    // that exist as rows.
                    m.item -> {
                        item.copy(
                            says = if (s.base == m.base) item.says else item.says.mapValues { (_, v) -> v.filterNot { it in m.absolute } },
                            off = MealClock.off(m.hours, work).filter { it in item.rows },
                            note = if (m.note.isEmpty()) "" else m.note.replace("%s", baseText(book, s)),
                        )
                    }
                    med.item ->
                        item.copy(
                            rows = if (s.medRows < 5 && med.three.isNotEmpty()) item.rows.filter { it !in med.three } else item.rows,
                        )
                    else -> item
                }
            }
        return book.copy(items = items)
    }

    // What to ask, in the order asked: every name in the base list that the finished book still needs.
    fun required(
        live: ChoiceBook,
        base: List<String> = JournalConfig.REQUIRED_ITEMS,
    ): List<String> =
        base.filter {
            // A name the book lacks is always asked.
            val i = live.items[it] ?: return@filter true
            // The meal question drops out when it has rows but none of them are live.
            it != live.setup.meal.item || i.kind != "rows" || i.rows.isEmpty() || i.live.isNotEmpty()
        }
}
