package app.welrerex.record

import kotlinx.serialization.json.Json

/**
 * The per-member round store: round counts keyed by owner, persisted as JSON through [LogStore].
 */
class Rounds(private val store: LogStore) {
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()
    /**
     * A missing or undecodable stored file starts empty instead of failing.
     */
    private var file: RoundFile =
        runCatching { store.load()?.let { json.decodeFromString(RoundFile.serializer(), it) } }.getOrNull()
            ?: RoundFile()

    /**
     * Owners never bumped read as 0.
     */
    fun of(owner: String): Int = synchronized(lock) { file.rounds[Carryover.ownerKey(owner)] ?: 0 }

    /** Wipes everything. */
    fun clear(): Result<Unit> = synchronized(lock) {
        file = RoundFile()
        runCatching { store.save(json.encodeToString(RoundFile.serializer(), file)) }
    }

    /** Bump and return. A failed save is ignored. */
    fun next(owner: String?): Int = synchronized(lock) {
        val key = Carryover.ownerKey(owner)
        val n = (file.rounds[key] ?: 0) + 1
        // Once at 999, further bumps keep returning 999.
        val capped = n.coerceAtMost(CAP)
        // Removing the key before re-adding it moves it last in insertion order, so takeLast(MAX)
        // keeps the 50 most recently bumped owners.
        file = RoundFile((file.rounds - key + (key to capped)).entries.toList().takeLast(MAX).associate { it.key to it.value })
        runCatching { store.save(json.encodeToString(RoundFile.serializer(), file)) }
        capped
    }

    companion object {
        /** Upper bound for a round count. */
        const val CAP = 999

        /** Only the most recently bumped owners are kept, so the store never grows without bound. */
        const val MAX = 50

        /** Key for round [n], clamped to 1..[CAP]. */
        fun value(n: Int): String = "round.n${n.coerceIn(1, CAP)}"
    }
}
