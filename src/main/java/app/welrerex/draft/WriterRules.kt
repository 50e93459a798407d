/*
 * Checks a writer's who, age and sex answers against the keys a WriterBook offers, so callers only
 * ask yes-or-no questions. whoOk is the core check. whoDone adds the note rule for FRIEND_OTHER,
 * needsWho puts it behind asksWho, and top maps a stored who back to the picker bucket it shows
 * under. The checks hold no state and scan the book's lists on every call. Family contacts are
 * always matched before friend contacts, so a key present in both lists is treated as family.
 */
package app.welrerex.draft

// The rules for picking who a writer is about, so the screen just asks and the
// rule says whether an answer fits. Two bucket keys are fixed so the saved key
// can be matched without a map: "family" and "friend" stand for a concrete
// contact of that class, and "friend.other" takes a short free-text note.
object WriterRules {
    /** The family bucket: shown for a concrete family contact. */
    const val FAMILY = "family"

    /** The friend bucket: shown for a concrete friend contact. */
    const val FRIEND = "friend"

    /** The friend "other" key. Picking it requires a non-empty note to proceed. */
    const val FRIEND_OTHER = "friend.other"

    /** The cap on the who-other note, in characters. */
    const val OTHER_MAX = 30

    /** The key shape these rules accept: lowercase letters, digits, underscore and
        dot, 1 to 32 characters. */
    val KEY = Regex("^[a-z0-9_.]{1,32}$")

    /** Trimmed free-text who-other, capped to [OTHER_MAX] characters. A null text
        counts as empty. */
    fun cleanOther(text: String?): String {
        // Null becomes the empty string before trimming, so cleanOther(null) returns an empty
        // string, which whoDone counts as a missing note.
        val trimmed = (text ?: "").trim()
        // Trimming comes before the cap, so surrounding spaces never use up the 30 characters. A
        // 40-character note keeps its first 30, and a shorter note is returned whole.
        return trimmed.take(OTHER_MAX)
    }

    /** Whether the who step is done: the chosen who is valid, and for "friend
        other" a non-empty note was given. */
    fun whoDone(b: WriterBook, who: String?, other: String?): Boolean =
        whoOk(b, who) && (who != FRIEND_OTHER || cleanOther(other).isNotEmpty())

    /** The top picker bucket a concrete who falls under: the family/friend bucket
        it is nested under when that bucket is offered, otherwise the key itself when
        the writer offers it, else null (the pick is not offered at all). */
    fun top(b: WriterBook, who: String?): String? = when {
        who == null -> null
        // A family contact shows under the family bucket, if that bucket is offered.
        b.family.any { it.key == who } -> if (b.who.any { it.key == FAMILY }) FAMILY else null
        // A friend contact shows under the friend bucket, if that bucket is offered.
        b.friend.any { it.key == who } -> if (b.who.any { it.key == FRIEND }) FRIEND else null
        // This is reached only when who is not a contact key, so a plain offered key such as
        // FRIEND_OTHER maps to itself rather than to the friend bucket.
        b.who.any { it.key == who } -> who
        else -> null
    }

    /** Whether [who] is a valid stored choice: one of the family or friend
        contacts, or an offered who key. A bare bucket is not a valid stored who
        where concrete contacts exist to pick from. */
    fun whoOk(b: WriterBook, who: String?): Boolean = when {
        // A null who is never valid, so needsWho stays true whenever the question is asked and
        // nothing is picked.
        who == null -> false
        // A concrete contact is valid even when its bucket is not in the offered who list, while
        // top returns null for that same key.
        b.family.any { it.key == who } -> true
        b.friend.any { it.key == who } -> true
        // The family bucket is never a stored who; only a concrete member key is.
        who == FAMILY -> false
        // The friend bucket is not a stored who while friend contacts exist.
        who == FRIEND && b.friend.isNotEmpty() -> false
        else -> b.who.any { it.key == who }
    }

    /** Whether to ask the who question after [role]: only for the book's role, and
        only when the book offers who choices. */
    fun asksWho(b: WriterBook, role: String?): Boolean =
        b.role != null && role == b.role && b.who.isNotEmpty()

    /** Whether the who answer has to resolve before moving on. */
    fun needsWho(b: WriterBook, role: String?, who: String?): Boolean =
        asksWho(b, role) && !whoOk(b, who)

    /** Whether [age] is one of the offered age keys. */
    fun ageOk(b: WriterBook, age: String?): Boolean = age != null && b.age.any { it.key == age }

    /** Whether [sex] is one of the offered sex keys. */
    fun sexOk(b: WriterBook, sex: String?): Boolean = sex != null && b.sex.any { it.key == sex }

    /** Whether the profile question still has to be asked: a part is required when
        it has offered keys and none of them is chosen. */
    fun needsProfile(b: WriterBook, age: String?, sex: String?): Boolean =
        (b.age.isNotEmpty() && !ageOk(b, age)) || (b.sex.isNotEmpty() && !sexOk(b, sex))
}
