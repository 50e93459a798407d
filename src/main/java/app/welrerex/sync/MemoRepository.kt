package app.welrerex.sync

import app.welrerex.data.MemoDao
import app.welrerex.data.MemoEntity
import app.welrerex.net.CareApi
import app.welrerex.net.SyncItemDto
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/** 파일 확장자로 mime 을 정해 로컬 사진을 읽는 기본 리더. */
val filePhotoReader = PhotoReader { path ->
    val f = File(path)
    // Any other extension, including none, is sent as image/jpeg.
    val type = when (f.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
    f.readBytes() to type
}

/** Memo repository: local-first writes, push and pull sync with the server, local photo queue. */
class MemoRepository(
    private val dao: MemoDao,
    private val api: CareApi,
    private val photos: PhotoReader = filePhotoReader,
    private val now: () -> Instant = { Instant.now() },
) {
    /** Visible memos. */
    fun observe(): Flow<List<MemoEntity>> = dao.observeVisible()

    /** Number of memos not yet synced. */
    fun observePending(): Flow<Int> = dao.observeDirtyCount()

    /** Saves locally with at most one photo; syncing happens on a later push. */
    suspend fun saveLocal(
        id: String?, body: String, localPhoto: String?, pinned: Boolean? = null, tags: List<String>? = null,
    ): MemoEntity = saveLocalPhotos(id, body, localPhoto?.let { listOf(it) }, pinned, tags)

    /** Saves locally; up to 3 photos are queued and uploaded on push. */
    suspend fun saveLocalPhotos(
        id: String?, body: String, localPhotos: List<String>?, pinned: Boolean? = null, tags: List<String>? = null,
    ): MemoEntity {
        require(localPhotos == null || localPhotos.size <= SyncRules.MAX_PHOTOS) { "사진은 3장까지입니다" }
        // Limits apply to the trimmed text, so "  hi  " is stored as "hi" and surrounding spaces
        // don't count toward 2,000.
        val text = body.trim()
        require(text.isNotEmpty()) { "글이 비어 있습니다" }
        require(text.length <= 2000) { "글은 2,000자까지입니다" }
        val cleanTags = tags?.let { SyncRules.cleanTags(it) }

        // An id with no stored row gets a fresh UUID, not the given id.
        val old = id?.let { dao.get(it) }
        val entity = MemoEntity(
            id = old?.id ?: UUID.randomUUID().toString(),
            body = text,
            fileKey = if (localPhotos == null) old?.fileKeys?.firstOrNull() else null, // dropped while new photos are pending upload
            localPhoto = null,
            version = SyncRules.nextVersion(old),
            deleted = false,
            dirty = true,
            updatedAt = SyncRules.isoMillis(now()),
            // Without an explicit value the previous pin state is kept.
            pinned = pinned ?: old?.pinned ?: false,
            // Tags: an explicit set replaces; null keeps the previous tags.
            tags = cleanTags ?: old?.tags ?: emptyList(),
            // New photos drop the previous file keys; otherwise both photo lists are kept.
            fileKeys = if (localPhotos == null) old?.fileKeys ?: emptyList() else emptyList(),
            localPhotos = localPhotos ?: old?.localPhotos ?: emptyList(),
        )
        dao.upsert(entity)
        return entity
    }

    /** Local delete: tombstone only, bumping the version. */
    suspend fun deleteLocal(id: String) {
        // Deleting an unknown id does nothing.
        val old = dao.get(id) ?: return
        val tombstone = old.copy(
            version = old.version + 1,
            deleted = true,
            updatedAt = SyncRules.isoMillis(now()),
            dirty = true,
        )
        dao.upsert(tombstone)
    }

    /** Upload queued photos first, then push all dirty records; returns what happened. */
    suspend fun pushPending(): PushResult {
        val dirty = dao.dirty()
        // With nothing dirty, no network call is made.
        if (dirty.isEmpty()) return PushResult(pushed = 0, accepted = 0, conflicts = 0)

        // Turn pending images into file keys before the push body is built; the
        // queue drains per upload so a mid-batch failure retries only what is left.
        val prepared = dirty.map { record ->
            var current = record
            // Tombstones never upload their queued photos. Each pass uploads one photo, so the
            // loop ends once the queue is empty.
            while (current.localPhotos.isNotEmpty() && !current.deleted) {
                // A photo file gone from the device can never be uploaded, so it leaves the queue.
                val (bytes, contentType) = try {
                    photos.read(current.localPhotos.first())
                } catch (e: FileNotFoundException) {
                    current = current.copy(localPhotos = current.localPhotos.drop(1))
                    continue
                }
                val uploaded = api.upload(bytes, contentType)
                val keys = current.fileKeys + uploaded.key
                current = current.copy(
                    fileKey = keys.first(), // single-key field mirrors the first key
                    fileKeys = keys,
                    localPhotos = current.localPhotos.drop(1),
                )
                // An edit or delete saved meanwhile is newer and stays; the next push uploads
                // what it still queues.
                if (dao.get(current.id)?.version != current.version) break
                // Saving after each upload means a failed read or upload keeps the keys already
                // uploaded, and a retry sends only the photos still queued.
                dao.upsert(current) // persisted after each upload
            }
            current
        }
        var accepted = 0
        var conflicts = 0
        // For example, 250 dirty records make three sync calls of 100, 100 and 50.
        for (chunk in prepared.chunked(100)) { // batches of 100
            val items = chunk.map {
                SyncItemDto(
                    id = it.id,
                    body = if (it.deleted) "" else it.body, // tombstones send an empty body
                    fileKey = it.fileKeys.firstOrNull(),
                    version = it.version,
                    deleted = it.deleted,
                    pinned = it.pinned,
                    tags = it.tags,
                    fileKeys = it.fileKeys,
                )
            }
            val result = api.sync(items)
            for (item in result.accepted) {
                // The stored row is re-read for the result. Ids with no local row are skipped and
                // not counted.
                val record = dao.get(item.id) ?: continue
                dao.upsert(SyncRules.afterAccepted(record, item))
                accepted++
            }
            for (item in result.conflicts) {
                val record = dao.get(item.id)
                dao.upsert(SyncRules.afterConflict(record, item))
                conflicts++
            }
        }
        // pushed counts every dirty record, including ones the server neither accepted nor
        // reported as conflicts.
        return PushResult(pushed = prepared.size, accepted = accepted, conflicts = conflicts)
    }

    /** Pulls every page from the server and merges it locally; returns the number of merged records. */
    suspend fun pullAll(): Int {
        var synced = 0
        var cursor: String? = null
        do {
            val page = api.listPage(cursor)
            for (row in page.items) {
                val old = dao.get(row.id)
                // A null merge means nothing to write; such rows are not counted.
                val updated = SyncRules.mergePulled(old, row) ?: continue
                dao.upsert(updated)
                synced++
            }
            // The first request sends a null cursor, and paging stops when the server returns
            // none.
            cursor = page.nextCursor
        } while (cursor != null)
        return synced
    }

    /** Wipes all local memos. */
    suspend fun clearLocal() {
        dao.clear()
    }
}
