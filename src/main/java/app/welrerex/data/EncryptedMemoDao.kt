/*
 * Encrypts memo bodies and tag lists on their way into the wrapped MemoDao and decrypts them on
 * the way out. Each read that returns rows opens them, and rows that fail to open are dropped from
 * lists or returned as null by get. sealLegacy rewrites stored rows whose fields are still plain.
 */
package app.welrerex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * At-rest decorator over [MemoDao] — binds each sealed field to its row id + column so ciphertext
 * can't be swapped between memos or fields.
 */
class EncryptedMemoDao(private val inner: MemoDao, private val cipher: DraftCipher) : MemoDao {
    private val tagsSer = ListSerializer(String.serializer())
    /**
     * For memo "m1", the body is bound to "memo|m1|body" and the tags to "memo|m1|tags".
     */
    private fun aad(id: String, field: String) = "memo|$id|$field"

    /**
     * Tags are encoded as JSON and sealed into one element, so ["a","b"] is stored as a
     * single-item list.
     */
    fun seal(m: MemoEntity): MemoEntity = m.copy(
        body = if (m.body.isEmpty() || m.body.startsWith(DRAFT_PREFIX)) m.body else cipher.seal(m.body, aad(m.id, "body")),
        tags = if (m.tags.isEmpty()) m.tags
               else listOf(cipher.seal(Json.encodeToString(tagsSer, m.tags), aad(m.id, "tags"))),
    )

    fun open(m: MemoEntity): MemoEntity? = try {
        m.copy(
            body = if (m.body.startsWith(DRAFT_PREFIX)) cipher.open(m.body, aad(m.id, "body")) else m.body,
            tags = if (m.tags.size == 1 && m.tags[0].startsWith(DRAFT_PREFIX))
                Json.decodeFromString(tagsSer, cipher.open(m.tags[0], aad(m.id, "tags")))
            else m.tags,
        )
    } catch (_: Throwable) {
        null // tampered / wrong-key row — treated as missing
    }

    internal fun openAll(l: List<MemoEntity>): List<MemoEntity> = l.mapNotNull { open(it) }

    override fun observeVisible(): Flow<List<MemoEntity>> = inner.observeVisible().map { openAll(it) }
    override suspend fun visible(): List<MemoEntity> = openAll(inner.visible())
    override suspend fun dirty(): List<MemoEntity> = openAll(inner.dirty())
    /**
     * Only a count is read, so no rows need opening.
     */
    override fun observeDirtyCount(): Flow<Int> = inner.observeDirtyCount()
    override suspend fun get(id: String): MemoEntity? = inner.get(id)?.let { open(it) }
    override suspend fun upsert(m: MemoEntity) = inner.upsert(seal(m))
    override suspend fun clear() = inner.clear()
    override suspend fun all(): List<MemoEntity> = openAll(inner.all())

    suspend fun sealLegacy(): Int {
        var n = 0
        for (m in inner.all()) {
            val needBody = m.body.isNotEmpty() && !m.body.startsWith(DRAFT_PREFIX)
            // Uses the same prefix tests as open, so only rows that open would read as plain are
            // rewritten; n counts them.
            val needTags = m.tags.isNotEmpty() && !(m.tags.size == 1 && m.tags[0].startsWith(DRAFT_PREFIX))
            if (needBody || needTags) { inner.upsert(seal(m)); n++ }
        }
        return n
    }
}
