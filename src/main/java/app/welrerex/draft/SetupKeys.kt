/*
 * Builds short string keys that name setup answers and steps, such as work spans, fit choices,
 * meal base, medication row count, repeat cycles and writer details, and formats clock times and
 * durations. Values from outside are checked against rules or the known list, and a failing value
 * gives an "unknown" key, except in cycle, which returns null.
 */
package app.welrerex.draft

object SetupKeys {

    const val FIRST = "first"

    const val LAST = "last"

    const val VOICE = "voice"

    const val WAKE_OK = "wake.ok"

    const val CHANGE = "change"

    const val ROUND = "round"

    const val ASK_YES = "ask_yes"

    const val ASK_CONFIRM = "confirm"

    const val SENT = "sent"

    const val WORK_UNDECIDED = "work.undecided"

    val CYCLES = listOf("w1", "m1", "m3", "m6", "y1")

    fun work(span: WorkSpan): String = "work.t${span.from.hhmm}-${span.to.hhmm}"

    /**
     * Splits minutes into zero-padded hours and minutes, so 545 gives "0905".
     */
    private val Int.hhmm: String get() = "${(this / 60).toString().padStart(2, '0')}${(this % 60).toString().padStart(2, '0')}"

    fun fit(on: Boolean): String = if (on) "fit.on" else "fit.off"

    fun fitEasy(yes: Boolean): String = if (yes) "fit_easy.yes" else "fit_easy.no"

    fun fitWant(yes: Boolean): String = if (yes) "fit_want.yes" else "fit_want.no"

    fun easyAnswer(fit: Boolean, yes: Boolean): String = if (fit) fitEasy(yes) else fitWant(yes)

    fun workAnswer(p: WorkPick): List<String> {
        // A span takes priority over undecided, and with neither set no work key is produced.
        val w = p.span?.let(::work) ?: if (p.undecided) WORK_UNDECIDED else null
        // The fit key appears only when both fit and a span are set.
        val f = if (p.fit != null && p.span != null) fit(p.fit) else null
        return listOfNotNull(w, f)
    }

    fun base(book: ChoiceBook, s: ElderSetup): String {
        val c = SetupRules.clean(book, s)
        // The "other" word maps to base.other, and a meal key that fails ChoiceKeys.KEY maps to
        // base.unknown.
        val tail = if (c.base == book.words.other) "other"
        else book.setup.meal.keys[c.base]?.takeIf { ChoiceKeys.KEY.matches(it) } ?: "unknown"
        return "base.$tail"
    }

    fun med(book: ChoiceBook, s: ElderSetup): String = "med.r${SetupRules.clean(book, s).medRows}"

    /**
     * The step is clamped to 0..9, so 12 gives text.s9 and -1 gives text.s0.
     */
    fun text(step: Int): String = "text.s${step.coerceIn(0, 9)}"

    fun test(fit: Boolean): String = if (fit) "test.fit" else "test.full"

    fun cycle(key: String): String? = key.takeIf { it in CYCLES }?.let { "cycle.$it" }

    fun cycle(key: String, fit: Boolean): String? =
        key.takeIf { it in CYCLES }?.let { (if (fit) "cycle." else "cycle_full.") + it }

    fun clockText(minutes: Int, am: String, pm: String): String {
        // The double modulo also wraps negative input, so -30 becomes 1410, shown as pm 11:30.
        val minuteOfDay = ((minutes % 1440) + 1440) % 1440
        val h = minuteOfDay / 60
        val m = minuteOfDay % 60
        val mark = if (h >= 12) pm else am
        // Hours 0 and 12 both display as 12.
        val hr = if (h % 12 != 0) h % 12 else 12
        return "$mark $hr:${m.toString().padStart(2, '0')}"
    }

    fun duration(minutes: Int): Pair<Int, Int> {
        // Negative totals count as zero, and 135 gives (2, 15).
        val t = minutes.coerceAtLeast(0)
        return (t / 60) to (t % 60)
    }

    /**
     * True when the length is a whole number of days, including from equal to to, or 480 to 1920.
     */
    fun fitAllDay(span: WorkSpan): Boolean = (((span.to - span.from) % 1440) + 1440) % 1440 == 0

    fun fitMeals(hours: Map<String, List<Int>>, span: WorkSpan?): String =
        MealClock.worked(hours, span).joinToString(" \u00b7 ")

    fun who(b: WriterBook, key: String?): String = "who.${key?.takeIf { WriterRules.whoOk(b, it) } ?: "unknown"}"

    fun age(b: WriterBook, key: String?): String = key?.takeIf { WriterRules.ageOk(b, it) } ?: "age.unknown"

    fun sex(b: WriterBook, key: String?): String = key?.takeIf { WriterRules.sexOk(b, it) } ?: "sex.unknown"

    private val ROLE = Regex("^[a-z0-9_]{1,24}$")

    fun role(role: String?): String = "role.${role?.takeIf { it.matches(ROLE) } ?: "unknown"}"

    fun firstRole(gate: SetupStage?, role: String?, defaultRole: String): String? =
        gate?.let { role(role ?: defaultRole) }

    fun sentLines(b: WriterBook, role: String?, who: String?, age: String?, sex: String?): List<String> =
        listOfNotNull(
            role?.let { role(it) },
            who?.takeIf { WriterRules.asksWho(b, role) && WriterRules.whoOk(b, it) }?.let { who(b, it) },
            age?.takeIf { WriterRules.ageOk(b, it) },
            sex?.takeIf { WriterRules.sexOk(b, it) },
        )
}
