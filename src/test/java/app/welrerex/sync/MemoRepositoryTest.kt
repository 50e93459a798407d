/*
 * Runs MemoRepository against LocalServer through HttpApi, with a map-backed MemoDao and a fixed
 * clock. Local saves make dirty rows. pushPending first uploads queued photos, then posts the
 * dirty memos to /memos/sync and applies the accepted and conflicting copies; pullAll pages
 * through GET /memos by cursor. Each test queues the server's replies with reply() in the order
 * the requests are made, then checks the recorded hits and the rows.
 */
package app.welrerex.sync

import app.welrerex.data.MemoDao
import app.welrerex.data.MemoEntity
import app.welrerex.net.HttpApi
import app.welrerex.record.LocalServer
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The memo store and its sync through HttpApi against a loopback server. */
class MemoRepositoryTest {
    /** Rows kept in a map, as the Room DAO keeps them in its table. */
    private class MapDao : MemoDao {
        /**
         * A linked map, so rows come back in the order they were first saved.
         */
        val rows = linkedMapOf<String, MemoEntity>()
        /**
         * The observe flows are snapshots taken at call time and never emit again, unlike Room's,
         * which emit again when the table changes.
         */
        override fun observeVisible() = flowOf(rows.values.filter { !it.deleted })
        override suspend fun visible() = rows.values.filter { !it.deleted }
        override suspend fun dirty() = rows.values.filter { it.dirty }
        override suspend fun all() = rows.values.toList()
        override suspend fun upsert(m: MemoEntity) { rows[m.id] = m }
        override suspend fun get(id: String) = rows[id]
        override fun observeDirtyCount() = flowOf(rows.values.count { it.dirty })
        override suspend fun clear() = rows.clear()
    }

    private val at = Instant.parse("2025-03-01T09:00:00Z")

    /**
     * A server memo as JSON. Its updatedAt is fixed and later than the clock, so the tests can see
     * whether a row took the server's value.
     */
    private fun dto(id: String, body: String, version: Int, deleted: Boolean = false, keys: String = "[]") =
        """{"id":"$id","body":"$body","version":$version,"deleted":$deleted,"createdAt":"2025-01-01T00:00:00Z","updatedAt":"2025-03-02T00:00:00Z","fileKeys":$keys}"""

    @Test fun pushSendsDirtyMemosAndTakesAcceptedAndConflicts() = LocalServer().use { s ->
        val dao = MapDao()
        val repo = MemoRepository(dao, HttpApi(s.url, { "tok" }), now = { at })
        runBlocking {
            // The body has surrounding spaces and the tags repeat after trimming; the sent request
            // is expected to carry the trimmed body and a single tag.
            val a = repo.saveLocal(null, "  장보기  ", null, pinned = true, tags = listOf(" 집", "집"))
            val b = repo.saveLocal(null, "회의", null)
            s.reply(200, """{"accepted":[${dto(a.id, "장보기", 1)}],"conflicts":[${dto(b.id, "다른 회의", 3)}]}""")
            assertEquals(PushResult(pushed = 2, accepted = 1, conflicts = 1), repo.pushPending())
            val sent = s.hits.single()
            assertEquals("POST" to "/memos/sync", sent.method to sent.path)
            assertEquals("Bearer tok", sent.headers["authorization"])
            assertTrue(sent.body.contains(""""body":"장보기","version":1""") && sent.body.contains(""""tags":["집"]"""))
            dao.rows[a.id]!!.let { assertFalse(it.dirty); assertEquals("2025-03-02T00:00:00Z", it.updatedAt); assertNull(it.lastError) }
            // The conflict takes the server's body and version 3, is no longer dirty, and keeps a
            // lastError.
            dao.rows[b.id]!!.let { assertEquals("다른 회의" to 3, it.body to it.version); assertFalse(it.dirty); assertNotNull(it.lastError) }
            // Nothing dirty: no request.
            assertEquals(PushResult(0, 0, 0), repo.pushPending())
            assertEquals(1, s.hits.size)
        }
    }

    @Test fun deleteSendsATombstoneWithAnEmptyBody() = LocalServer().use { s ->
        val dao = MapDao()
        val repo = MemoRepository(dao, HttpApi(s.url, { "tok" }), now = { at })
        runBlocking {
            val m = repo.saveLocal(null, "지울 메모", null)
            // Marked as synced first, so only the delete makes the row dirty again.
            dao.upsert(m.copy(dirty = false))
            repo.deleteLocal(m.id)
            s.reply(200, """{"accepted":[${dto(m.id, "", 2, deleted = true)}],"conflicts":[]}""")
            repo.pushPending()
            // A new memo goes out at version 1, so the delete is sent as version 2 with the body
            // emptied.
            assertTrue(s.hits.single().body.contains(""""body":"","version":2,"deleted":true"""))
            dao.rows[m.id]!!.let { assertTrue(it.deleted); assertFalse(it.dirty) }
        }
    }

    @Test fun queuedPhotosAreUploadedBeforeThePush() = LocalServer().use { s ->
        val dao = MapDao()
        val photo = File.createTempFile("memo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        val repo = MemoRepository(dao, HttpApi(s.url, { "tok" }), now = { at })
        runBlocking {
            val m = repo.saveLocalPhotos(null, "사진 메모", listOf(photo.path))
            // A 501 for the upload-url request sends the photo through POST /files instead; the
            // three replies match the three requests in order.
            s.reply(501, """{"error":{"code":"not_implemented","message":"없음"}}""")
            s.reply(200, """{"key":"k1","contentType":"image/png","size":3}""")
            s.reply(200, """{"accepted":[${dto(m.id, "사진 메모", 1, keys = """["k1"]""")}],"conflicts":[]}""")
            repo.pushPending()
            assertEquals(listOf("/files/upload-url", "/files", "/memos/sync"), s.hits.map { it.path })
            assertEquals("image/png", s.hits[1].headers["content-type"]?.substringBefore(';'))
            assertTrue(s.hits[2].body.contains(""""fileKeys":["k1"]"""))
            // After the push the row keeps the server's file key, and its queue of local photo
            // paths is empty.
            dao.rows[m.id]!!.let { assertEquals(listOf("k1"), it.fileKeys); assertEquals(emptyList<String>(), it.localPhotos) }
        }
    }

    @Test fun aPhotoFileGoneFromTheDeviceLeavesTheQueueAndThePushGoesOn() = LocalServer().use { s ->
        val dao = MapDao()
        // createTempFile followed by delete leaves a path with no file behind it.
        val gone = File.createTempFile("memo", ".png").apply { delete() }
        val repo = MemoRepository(dao, HttpApi(s.url, { "tok" }), now = { at })
        runBlocking {
            val m = repo.saveLocalPhotos(null, "사진 메모", listOf(gone.path))
            s.reply(200, """{"accepted":[${dto(m.id, "사진 메모", 1)}],"conflicts":[]}""")
            // No upload request is made for the missing file, and the memo is still pushed.
            assertEquals(PushResult(pushed = 1, accepted = 1, conflicts = 0), repo.pushPending())
            assertEquals(listOf("/memos/sync"), s.hits.map { it.path })
        }
    }

    @Test fun anEditSavedWhileAPhotoUploadsIsKept() = LocalServer().use { s ->
        val dao = MapDao()
        lateinit var repo: MemoRepository
        var id = ""
        // The user saves an edit while the queued photo is read for upload.
        val photos = PhotoReader { runBlocking { repo.saveLocal(id, "고친 글", null) }; byteArrayOf(1, 2, 3) to "image/png" }
        repo = MemoRepository(dao, HttpApi(s.url, { "tok" }), photos, now = { at })
        runBlocking {
            id = repo.saveLocalPhotos(null, "사진 메모", listOf("a.png")).id
            s.reply(501, """{"error":{"code":"not_implemented","message":"없음"}}""")
            s.reply(200, """{"key":"k1","contentType":"image/png","size":3}""")
            s.reply(200, """{"accepted":[${dto(id, "사진 메모", 1, keys = """["k1"]""")}],"conflicts":[]}""")
            repo.pushPending()
            // The edit saved during the upload survives the accepted reply: its body, version 2
            // and dirty flag remain for the next push.
            dao.rows[id]!!.let { assertEquals("고친 글" to 2, it.body to it.version); assertTrue(it.dirty) }
        }
    }

    @Test fun pullFollowsTheCursorAndKeepsUnsentEdits() = LocalServer().use { s ->
        val dao = MapDao()
        val repo = MemoRepository(dao, HttpApi(s.url, { "tok" }), now = { at })
        runBlocking {
            val mine = repo.saveLocal(null, "아직 안 보낸 글", null)
            s.reply(200, """{"items":[${dto("x", "첫 장", 1)}],"nextCursor":"c2"}""")
            s.reply(200, """{"items":[${dto("y", "둘째 장", 4)},${dto(mine.id, "서버 글", 5)}]}""")
            // Two of the three items are applied; the server's copy of the memo not yet sent does
            // not replace the local edit.
            assertEquals(2, repo.pullAll())
            // The nextCursor of the first page comes back as the cursor parameter; the second page
            // has none, which ends paging.
            assertEquals(listOf("/memos?limit=50", "/memos?limit=50&cursor=c2"), s.hits.map { it.path })
            assertEquals("둘째 장" to 4, dao.rows["y"]!!.let { it.body to it.version })
            assertEquals("아직 안 보낸 글", dao.rows[mine.id]!!.body)
        }
    }
}
