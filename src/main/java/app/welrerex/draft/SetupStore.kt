package app.welrerex.draft

import app.welrerex.record.LogStore
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Keeps the one-time setup answers on the device through [LogStore], so
 * they survive restarts.
 *
 * A save file that lacks any of these fields leaves the corresponding
 * field at its default, which reads the same as not yet having been asked.
 */
class SetupStore(private val store: LogStore) {
    /**
     * Unknown keys in a saved file are ignored, and null fields are left out of saved text.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val lock = Any()

    /**
     * Any failure while loading or decoding, including text that is not a JSON object, starts from
     * a fresh SetupFile rather than failing construction.
     */
    private var file: SetupFile = runCatching { store.load()?.let { read(it) } }
        .getOrNull() ?: SetupFile()

    /** Falls back to reading each field on its own when the whole file does
     *  not decode, so one unreadable field does not lose the others. */
    private fun read(text: String): SetupFile {
        // The whole-file decode returns at once when it succeeds; the per-field path below runs
        // only on failure.
        runCatching { json.decodeFromString(SetupFile.serializer(), text) }
            .onSuccess { return it }
        // Throws when the text is not a JSON object; the constructor's runCatching turns that into
        // defaults.
        val obj = json.parseToJsonElement(text).jsonObject
        return SetupFile(
            done = readOne(obj, "done", Boolean.serializer()) ?: false,
            work = readOne(obj, "work", WorkHours.serializer()),
            base = readOne(obj, "base", ElderSetup.serializer()),
            elders = runCatching { obj["elders"]?.jsonObject }.getOrNull()
                ?.mapNotNull { (k, v) -> runCatching {
                    // An entry that fails to decode is dropped on its own; a missing or non-object
                    // "elders" yields an empty map.
                    json.decodeFromJsonElement(
                        ElderSetup.serializer(), v) }.getOrNull()?.let { k to it } }?.toMap()
                ?: emptyMap(),
            visits = runCatching { obj["visits"]?.jsonObject }.getOrNull()
                ?.mapNotNull { (k, v) -> runCatching {
                    json.decodeFromJsonElement(
                        String.serializer(), v) }.getOrNull()?.let { k to it } }?.toMap()
                ?: emptyMap(),
            span = readOne(obj, "span", WorkSpan.serializer()),
            undecided = readOne(obj, "undecided", Boolean.serializer()) ?: false,
            fit = readOne(obj, "fit", Boolean.serializer()) ?: false,
            easyDue = readOne(obj, "easyDue", Boolean.serializer()) ?: false,
            who = readOne(obj, "who", String.serializer()),
            age = readOne(obj, "age", String.serializer()),
            sex = readOne(obj, "sex", String.serializer()),
            whoOther = readOne(obj, "whoOther", String.serializer()),
            guardians = readOne(obj, "guardians", ListSerializer(Guardian.serializer())) ?: emptyList(),
            guardAck = readOne(obj, "guardAck", Boolean.serializer()) ?: false,
            guardAnswers = readOne(obj, "guardAnswers", GuardianAnswers.serializer()) ?: GuardianAnswers(),
            guardCleared = readOne(obj, "guardCleared", Boolean.serializer()) ?: false,
            practiceN = readOne(obj, "practiceN", Int.serializer()) ?: 0,
            practiceKnown = readOne(obj, "practiceKnown", Int.serializer()) ?: 0,
            practiceDone = readOne(obj, "practiceDone", Boolean.serializer()) ?: false,
            input = readOne(obj, "input", String.serializer())
        )
    }

    private fun <T> readOne(
        obj: JsonObject, key: String,
        s: KSerializer<T>): T? =
        obj[key]?.let { runCatching {
            json.decodeFromJsonElement(s, it) }.getOrNull() }

    private fun put(f: SetupFile) {
        // Callers must hold the lock; put does not take it itself.
        file = f
        // A failed save is swallowed, so the new value holds for this run but may be gone after a
        // restart.
        runCatching { store.save(json.encodeToString(SetupFile.serializer(), file)) }
    }

    val done: Boolean get() = synchronized(lock) { file.done }

    /** The saved work hours. */
    val work: WorkHours? get() = synchronized(lock) { file.work }

    /** The entered span, rebuilt through [WorkSpan.of]; null when none was given. */
    val span: WorkSpan? get() = synchronized(lock) {
        file.span?.let { WorkSpan.of(it.from, it.to) }
    }

    /** Whether the question was answered with "harder to say" and no span is set. */
    val undecided: Boolean get() = synchronized(lock) { file.undecided && span == null }

    /** Whether the question was answered one way or the other. */
    val workAnswered: Boolean get() = span != null || undecided

    /** Whether the span was confirmed to fit; never true without a span. */
    val fit: Boolean get() = synchronized(lock) { file.fit } && span != null

    /** The span, only when it fits. */
    val fitSpan: WorkSpan? get() = if (fit) span else null

    /** Whether the one-time guidance is still pending; consumed by [easyAsked]. */
    val easyDue: Boolean get() = synchronized(lock) { file.easyDue } && fit

    fun answerWork(span: WorkSpan?, fit: Boolean) = synchronized(lock) {
        // A null span records "harder to say": undecided becomes true and fit is forced false.
        val s = span?.let { WorkSpan.of(it.from, it.to) }
        val fit2 = s != null && fit
        // Guidance is armed only when the span newly fits (no fitting span before), so confirming
        // an already fitting span again does not re-arm it; any answer that does not fit clears a
        // pending one.
        val firstFit = fit2 && !(file.fit && file.span != null)
        put(file.copy(span = s, undecided = s == null, fit = fit2,
            easyDue = (file.easyDue || firstFit) && fit2))
    }

    /** Marks the pending guidance as delivered. */
    fun easyAsked() = synchronized(lock) { if (file.easyDue) put(file.copy(easyDue = false)) }

    /** Practice progress, kept across restarts. */
    val practice: Practice.State get() = synchronized(lock) {
        Practice.State(file.practiceN, file.practiceKnown, file.practiceDone)
    }

    fun practiceAdd(known: Boolean): Practice.State = synchronized(lock) {
        val s = Practice.add(practice, known)
        put(file.copy(practiceN = s.n, practiceKnown = s.known, practiceDone = s.done))
        s
    }

    val base: ElderSetup? get() = synchronized(lock) { file.base }

    fun markDone() = synchronized(lock) {
        if (!file.done) put(file.copy(done = true))
    }

    fun setBase(s: ElderSetup) = synchronized(lock) { put(file.copy(base = s)) }

    /** The setup stored for a key, falling back to [base]. */
    fun elder(key: String?): ElderSetup? = synchronized(lock) {
        if (key != null) file.elders[key] ?: file.base else file.base
    }

    /** Capped at [MAX_ELDERS] entries; the oldest are dropped first. */
    fun setElder(key: String, s: ElderSetup) = synchronized(lock) {
        // Removing the key before adding it moves it to the end of the map's insertion order, so
        // takeLast keeps the most recently set entries: with 200 stored, adding a new key drops
        // the first one inserted.
        val e = file.elders - key + (key to s)
        put(file.copy(elders = e.entries.toList().takeLast(MAX_ELDERS).associate { it.key to it.value }))
    }

    /** Capped at [MAX_VISITS] bindings; the oldest are dropped first. */
    fun bindVisit(visitId: String, key: String) = synchronized(lock) {
        val v = file.visits - visitId + (visitId to key)
        put(file.copy(visits = v.entries.toList().takeLast(MAX_VISITS).associate { it.key to it.value }))
    }

    fun keyOf(visitId: String?): String? = synchronized(lock) {
        visitId?.let { file.visits[it] }
    }

    fun forVisit(visitId: String?): ElderSetup? = elder(keyOf(visitId))

    fun setForVisit(visitId: String?, s: ElderSetup): Boolean = synchronized(lock) {
        if (visitId == null) return false
        // Only a visit that already has a binding is updated; otherwise nothing is stored and
        // false is returned.
        val k = file.visits[visitId] ?: return false
        val e = file.elders - k + (k to s)
        put(file.copy(elders = e.entries.toList().takeLast(MAX_ELDERS).associate { it.key to it.value }))
        true
    }

    /** Rebind only when no binding survived. Returns whether one exists
     *  afterwards. */
    fun rebind(visitId: String, key: String?): Boolean = synchronized(lock) {
        // An existing binding is kept even when a different key is passed.
        if (file.visits[visitId] != null) true
        else if (key.isNullOrBlank()) false else { bindVisit(visitId, key); true }
    }

    /**
     * The stored key is checked again on every read, so a value that fails the rule is reported as
     * null.
     */
    val who: String? get() = synchronized(lock) { file.who?.takeIf { WriterRules.KEY.matches(it) } }

    /** Stores the writer key, with the free text kept only for
     *  "friend.other"; a key that fails [WriterRules.KEY] is ignored. */
    fun setWho(key: String, other: String = ""): Unit = synchronized(lock) {
        if (!WriterRules.KEY.matches(key)) return
        val kept = WriterRules.cleanOther(other)
        put(file.copy(who = key,
            whoOther = if (key == WriterRules.FRIEND_OTHER && kept.isNotEmpty()) kept else null))
    }

    /** The free text for "friend.other"; empty for any other key. */
    val whoOther: String get() = synchronized(lock) {
        // Free text is reported only while the writer key is "friend.other".
        if (file.who == WriterRules.FRIEND_OTHER) file.whoOther.orEmpty() else ""
    }

    /** The entry style to show, resolved through [InputMode.shown]. */
    val input: String? get() = InputMode.shown(inputStored)

    /** The stored entry style, or null when unset or unknown. */
    val inputStored: String? get() = synchronized(lock) { file.input?.takeIf { it in InputMode.ALL } }

    fun setInput(key: String): Unit = synchronized(lock) {
        // Skips the write when the style is unchanged.
        if (key !in InputMode.ALL || file.input == key) return
        put(file.copy(input = key))
    }

    /** Stores age and sex only when both are valid keys. */
    fun setProfile(age: String, sex: String) = synchronized(lock) {
        if (age.matches(WriterRules.KEY) && sex.matches(WriterRules.KEY))
            put(file.copy(age = age, sex = sex))
    }

    val age: String? get() = synchronized(lock) { file.age?.takeIf { it.matches(WriterRules.KEY) } }
    val sex: String? get() = synchronized(lock) { file.sex?.takeIf { it.matches(WriterRules.KEY) } }

    fun clear() = synchronized(lock) { put(SetupFile()) }

    /** The stored guardians, at most three. */
    val guardians: List<Guardian> get() = synchronized(lock) { file.guardians.take(GuardianRules.MAX) }

    /** Whether the guardians were acknowledged. */
    val guardAck: Boolean get() = synchronized(lock) { file.guardAck }

    /** The answers stored with the guardians. */
    val guardAnswers: GuardianAnswers? get() = synchronized(lock) { file.guardAnswers }

    /** Stores the cleaned list only when acknowledged, non-empty and answered
     *  in full; returns whether it was stored. */
    fun setGuardians(list: List<Guardian>, ack: Boolean, a: GuardianAnswers): Boolean =
        synchronized(lock) {
            val clean = GuardianRules.clean(list)
            // The check runs on the cleaned list, so a list whose entries are all removed by
            // cleaning is rejected and nothing is stored.
            if (!ack || clean.isEmpty() || !a.complete) return false
            put(file.copy(guardians = clean, guardAck = true, guardAnswers = a,
                guardCleared = false))
            true
        }

    /** Clears the guardian section alone and records that it was cleared. */
    fun clearGuardians() = synchronized(lock) {
        // guardCleared tells an explicit clear apart from never having set guardians; setGuardians
        // resets it.
        put(file.copy(guardians = emptyList(), guardAck = false,
            guardAnswers = GuardianAnswers(), guardCleared = true))
    }

    /** Whether the guardians were cleared through [clearGuardians]. */
    val guardCleared: Boolean get() = synchronized(lock) { file.guardCleared }

    /** Resets everything except who, age, sex, the free text and the entry style. */
    fun clearRecords() = synchronized(lock) {
        put(SetupFile(who = file.who, age = file.age, sex = file.sex,
            whoOther = file.whoOther, input = file.input))
    }

    /** Whether the stored setup equals a fresh one. */
    val empty: Boolean get() = synchronized(lock) { file == SetupFile() }

    companion object {
        /** Caps on stored elder setups and visit bindings. */
        const val MAX_ELDERS = 200
        const val MAX_VISITS = 30
    }
}
