/*
 * Keeps up to MAX_VISITS saved journals in memory, at most one per visit id, and after each change
 * writes the whole list as JSON through store. Startup loading falls back to an empty list on any
 * read or decode failure and keeps only the newest entries. A shared lock guards every access.
 */
package app.welrerex.record

import kotlinx.serialization.json.Json

class JournalAutosave(
    private val store: LogStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val MAX_VISITS = 5
    }

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val lock = Any()
    private var items: List<SavedJournal> = (runCatching {
        store.load()?.let { json.decodeFromString(AutosaveFile.serializer(), it).items }
    }.getOrNull() ?: emptyList()).takeLast(MAX_VISITS)

    private fun persist() {
        runCatching { store.save(json.encodeToString(AutosaveFile.serializer(), AutosaveFile(items))) }
    }

    fun load(visitId: String, memos: Int? = null): SavedJournal? =
        synchronized(lock) {
            items.lastOrNull { it.visitId == visitId && (memos == null || it.memos == memos) }
        }

    fun save(j: SavedJournal) = synchronized(lock) {
        val without = items.filter { it.visitId != j.visitId }
        // A blank visit id or an empty journal just drops that visit; otherwise the copy stamped
        // with now() goes last, so a sixth visit pushes out the oldest.
        items = (if (j.visitId.isBlank() || j.empty) without
                 else without + j.copy(at = now())).takeLast(MAX_VISITS)
        persist()
    }

    fun remove(visitId: String) = synchronized(lock) {
        if (items.any { it.visitId == visitId }) {
            items = items.filter { it.visitId != visitId }
            persist()
        }
    }

    fun clear() = synchronized(lock) { items = emptyList(); persist() }

    fun size(): Int = synchronized(lock) { items.size }
}
