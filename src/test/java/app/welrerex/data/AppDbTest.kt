/*
 * Tests the memo database under Robolectric by opening the on-disk memos.db through Room with both
 * migrations and the converter. Each test either writes memos through EncryptedMemoDao and reads
 * them back, or hand-builds a version 1 table and opens it afterwards. The stubs' install runs
 * before each test, ahead of any KeystoreCipher the DAO's cipher is drawn from.
 */
package app.welrerex.data

import android.app.Application
import androidx.room.Room
import app.welrerex.session.KeystoreCipher
import app.welrerex.stubs.install
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the store alone, without the app's Graph
class AppDbTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun keystore() = install()

    // As Graph builds it, with the provided converter.
    private fun open() = Room.databaseBuilder(ctx, AppDb::class.java, "memos.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .addTypeConverter(Converters())
        .build()

    /**
     * Builds a memo whose body comes from its id and that always carries the 병원 tag. By default it
     * is dirty, unpinned and not deleted.
     */
    private fun memo(id: String, at: String, pinned: Boolean = false, deleted: Boolean = false, dirty: Boolean = true) =
        MemoEntity(id, "메모 $id", null, null, 1, deleted, at, dirty, pinned = pinned, tags = listOf("병원"))

    @Test fun memosAreSealedAndListedPinnedFirstThenNewest() = runBlocking {
        val db = open()
        val dao = EncryptedMemoDao(db.memos(), draftCipherFor(KeystoreCipher()))
        dao.upsert(memo("a", "2025-01-01T00:00:00Z"))
        dao.upsert(memo("b", "2025-01-02T00:00:00Z", dirty = false))
        dao.upsert(memo("c", "2024-12-31T00:00:00Z", pinned = true))
        dao.upsert(memo("d", "2025-01-03T00:00:00Z", deleted = true))
        // Upserting id a a second time replaces that row rather than adding one, so the lists
        // below still hold four rows in all.
        dao.upsert(memo("a", "2025-01-01T00:00:00Z").copy(body = "고친 메모"))
        // c is pinned, so it leads despite its oldest time. b (Jan 2) comes before a (Jan 1), and
        // d is deleted, so it is hidden.
        assertEquals(listOf("c", "b", "a"), dao.observeVisible().first().map { it.id })
        // b was saved clean, so the dirty set is a, c and d; a deleted row still counts as dirty.
        assertEquals(setOf("a", "c", "d"), dao.dirty().map { it.id }.toSet())
        assertEquals(3, dao.observeDirtyCount().first())
        assertEquals("고친 메모" to listOf("병원"), dao.get("a")!!.let { it.body to it.tags })
        // The raw DAO shows the stored body sealed with the d1: prefix, while the wrapper above
        // returns plain text.
        assertTrue(db.memos().get("a")!!.body.startsWith("d1:"))
        dao.clear()
        assertEquals(0, dao.all().size)
        db.close()
    }

    @Test fun version1RowsSurviveMigrationsTo3() = runBlocking {
        // Writes the version 1 schema by hand, with a single fileKey and localPhoto column, then
        // stamps version 1 so Room runs both migrations on open.
        ctx.openOrCreateDatabase("memos.db", 0, null).use {
            it.execSQL("CREATE TABLE memos (id TEXT NOT NULL, body TEXT NOT NULL, fileKey TEXT, localPhoto TEXT, version INTEGER NOT NULL, deleted INTEGER NOT NULL, updatedAt TEXT NOT NULL, dirty INTEGER NOT NULL, lastError TEXT, PRIMARY KEY(id))")
            it.execSQL("INSERT INTO memos VALUES ('a', '보낸 사진', 'k1', 'p1', 2, 0, '2024-01-01T00:00:00Z', 0, NULL)")
            it.execSQL("INSERT INTO memos VALUES ('b', '올릴 사진', NULL, 'p2', 1, 0, '2024-01-02T00:00:00Z', 1, NULL)")
            it.version = 1
        }
        val db = open()
        val rows = db.memos().all().associateBy { it.id }
        // Row a had key k1 and photo p1; after migration it keeps only the key, so its local photo
        // list is empty.
        assertEquals(listOf(listOf("k1"), emptyList()), rows.getValue("a").let { listOf(it.fileKeys, it.localPhotos) })
        assertEquals(listOf(emptyList(), listOf("p2")), rows.getValue("b").let { listOf(it.fileKeys, it.localPhotos) })
        assertEquals("보낸 사진" to false, rows.getValue("a").let { it.body to it.pinned })
        db.close()
    }
}
