/*
 * Keeps unsent leftovers for each profile key as one JSON file in LogStore. The file is loaded
 * once at construction, and empty or year-old bundles are filtered out whenever the list is read.
 * keep merges new Unsent data into the profile's stored bundles, deduplicates and trims them, and
 * reports what was cut through note. take removes a profile's bundles from storage before
 * returning them as one merged bundle. Every public method runs under one lock, and the in-memory
 * list is replaced only after a successful save.
 */
package app.welrerex.record

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Hält nicht gesendete Reste (Ausbuchungen, Feedback, Events) je Profil vor,
 * höchstens ein Jahr lang.
 */
class Carryover(
    private val store: LogStore,
    private val note: (String, String) -> Unit = { _, _ -> },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // ignoreUnknownKeys lets files with extra fields still decode, and explicitNulls = false
    // leaves null fields out when encoding.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val lock = Any()
    // A missing, unreadable or undecodable file gives an empty list instead of failing
    // construction.
    private var bundles: List<KeptBundle> = runCatching {
        store.load()?.let { json.decodeFromString<CarryFile>(it).bundles }
    }.getOrNull().orEmpty().let(::fresh)

    /** Leere und mehr als ein Jahr alte Reste fallen weg. */
    private fun fresh(list: List<KeptBundle>): List<KeptBundle> {
        val nowMs = now()
        // A bundle saved exactly KEEP_MS ago gives nowMs - at == KEEP_MS and is already dropped.
        return list.filter { it.size > 0 && nowMs - it.at < KEEP_MS }
    }

    private fun persist(next: List<KeptBundle>): Boolean {
        // If save throws, bundles stays unchanged, so memory never gets ahead of the file.
        val ok = runCatching { store.save(json.encodeToString(CarryFile(next))) }.isSuccess
        if (ok) bundles = next
        return ok
    }

    fun owners(): List<String> = synchronized(lock) { fresh(bundles).map { it.owner }.distinct() }

    // A null or blank owner counts the UNKNOWN bucket.
    fun count(owner: String?): Int = synchronized(lock) { fresh(bundles).filter { it.owner == ownerKey(owner) }.sumOf { it.size } }

    fun total(): Int = synchronized(lock) { fresh(bundles).sumOf { it.size } }

    /** Führt u mit den Resten desselben Profils zusammen; abgeschnittener Überlauf wird gemeldet. */
    fun keep(owner: String?, u: Unsent): Boolean = synchronized(lock) {
        val alive = fresh(bundles)
        // Empty input writes only when pruning removed bundles; otherwise it returns true without
        // saving.
        if (u.size == 0) return@synchronized if (alive.size != bundles.size) persist(alive) else true
        val key = ownerKey(owner)
        val mine = alive.filter { it.owner == key }
        // Stored items come first, so on a duplicate the older one is kept; feedback without an id
        // is deduplicated by hash code.
        val feedback = (mine.flatMap { it.feedback } + u.feedback).distinctBy { it.id ?: it.hashCode().toString() }
        val events = (mine.flatMap { it.events } + u.events).distinctBy { it.session to it.e.seq }
        // The merged bundle gets the current time, so its one-year limit counts from this merge.
        val kept = KeptBundle(key, now(),
            confirms = (mine.flatMap { it.confirms } + u.confirms).distinctBy { it.recordId },
            feedback = feedback.takeLast(FeedbackOutbox.MAX_QUEUE),
            events = events.takeLast(UsageLog.MAX_QUEUE),
            // Antwort nur behalten, solange die erhaltene Erklärung noch sichtbar ist.
            feedbackAt = (buildMap {
                mine.forEach { putAll(it.feedbackAt) }
                putAll(u.feedbackAt)
            }).filterKeys { it in feedback.takeLast(FeedbackOutbox.MAX_QUEUE).mapNotNull(FeedbackReq::id).toSet() })
        // takeLast drops the oldest entries; for example, feedback at MAX_QUEUE + 3 with events in
        // range gives overflow 3, reported as "n3".
        val overflow = (feedback.size - kept.feedback.size) + (events.size - kept.events.size)
        (alive.filterNot { it.owner == key } + kept).let(::persist).also { ok ->
            if (ok && overflow > 0) runCatching { note(NOTE_OVERFLOW, countValue(overflow)) }
        }
    }

    /** Nimmt alle Reste des Profils heraus und führt sie zu einem Bündel zusammen. */
    fun take(owner: String?): KeptBundle? = synchronized(lock) {
        // Unlike keep, a null, blank or "?" owner takes nothing here.
        val key = owner.takeUnless { it.isNullOrBlank() || it == UNKNOWN } ?: return@synchronized null
        val alive = fresh(bundles)
        val mine = alive.filter { it.owner == key }
        if (mine.isEmpty()) {
            if (alive.size != bundles.size) persist(alive)
            return@synchronized null
        }
        // Erst persistieren. Wenn der Löschvorgang fehlschlägt, geht nichts als vermeintlich gehoben verloren.
        if (!persist(alive.filterNot { it.owner == key })) return@synchronized null
        // The merged bundle carries the newest time among its parts.
        KeptBundle(key, mine.maxOf { it.at },
            confirms = mine.flatMap { it.confirms }.distinctBy { it.recordId },
            feedback = mine.flatMap { it.feedback }.distinctBy { it.id ?: it.hashCode().toString() },
            events = mine.flatMap { it.events }.distinctBy { it.session to it.e.seq },
            feedbackAt = buildMap { mine.forEach { putAll(it.feedbackAt) } })
    }

    fun clear(): Boolean = synchronized(lock) { persist(emptyList()) }

    companion object {
        const val NOTE_STUCK = "carry_stuck"
        const val NOTE_RESTORED = "carry_restored"
        const val NOTE_OVERFLOW = "carry_overflow"
        const val NOTE_OLD = "carry_old"
        const val NOTE_UNREADABLE = "carry_unreadable"
        const val UNKNOWN = "?"
        fun ownerKey(owner: String?): String = owner?.takeIf { it.isNotBlank() } ?: UNKNOWN
        /**
         * Out-of-range values are clamped: 12000 gives "n9999" and -1 gives "n0".
         */
        fun countValue(n: Int): String = "n" + n.coerceIn(0, 9_999)
        /**
         * 365 days in milliseconds, with no allowance for leap years.
         */
        const val KEEP_MS = 365L * 24 * 60 * 60 * 1000
    }
}
