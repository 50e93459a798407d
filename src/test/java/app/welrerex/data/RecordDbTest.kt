/*
 * Tests RoomRecordStore over records.db: visit memos and outbox entries go in and come out as
 * plain text, while the rows hold sealed text. The store reads its clock from a counter field, so
 * each write gets the next integer in call order. A second test hand-builds the version 1 tables
 * and opens them through RECORDS_MIGRATION_1_2.
 */
package app.welrerex.data

import android.app.Application
import androidx.room.Room
import app.welrerex.record.OutboxEntry
import app.welrerex.record.VisitMemo
import app.welrerex.session.KeystoreCipher
import app.welrerex.stubs.install
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The DAO blocks and Room refuses the main thread, so the work runs on IO as the app's callers do.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the store alone, without the app's Graph
class RecordDbTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Fake clock: each ++now yields the next integer, 1, 2, 3, giving every written row a
     * distinct, ordered time.
     */
    private var now = 0L

    @Before fun keystore() = install()

    private fun open() = Room.databaseBuilder(ctx, RecordDb::class.java, "records.db")
        .addMigrations(RECORDS_MIGRATION_1_2).build()

    @Test fun memosAndOutboxGoThroughTheSealedStore() = runBlocking(Dispatchers.IO) {
        val db = open()
        val store = RoomRecordStore(db.dao(), draftCipherFor(KeystoreCipher())) { ++now }
        store.add("v1", VisitMemo("m2", "점심 잘 드심", "2025-01-01T12:00:00Z", "typed"))
        store.add("v1", VisitMemo("m1", "아침 산책", "2025-01-01T09:00:00Z", "voice", "walk"))
        // A second add with id m1 leaves the first text, 아침 산책, in place rather than replacing it.
        store.add("v1", VisitMemo("m1", "다른 글", "2025-01-01T09:00:00Z", "typed"))
        // Ordered by occurredAt, so m1 at 09:00 comes before m2 at 12:00, though m2 was added
        // first.
        assertEquals(listOf("아침 산책" to "walk", "점심 잘 드심" to null), store.list("v1").map { it.text to it.hint })
        store.put(OutboxEntry("r1", "v1", "{\"a\":1}"))
        store.put(OutboxEntry("r2", "v1", "{\"b\":2}", attempts = 2, state = "held:unauthorized"))
        // r3 goes straight through the DAO with a body the store's cipher does not open.
        db.dao().putOutbox(OutboxEntity("r3", "v1", "d1:AAAA", 0, 0, "pending", ++now))
        assertEquals(listOf("r1", "r2"), store.all().map { it.recordId })
        // After store.all, the raw outbox query also lists only r1 and r2, so r3 is gone from the
        // table, not just hidden.
        assertEquals(listOf("r1", "r2"), db.dao().outbox().map { it.recordId })
        store.remove("r1")
        assertEquals(listOf("{\"b\":2}"), store.all().map { it.body })
        // With the largest cutoff, the sweep removes both stored memos and returns 2.
        assertEquals(2, db.dao().sweepMemos(Long.MAX_VALUE))
        db.close()
    }

    @Test fun version1MemosGetAnEmptyHint() = runBlocking(Dispatchers.IO) {
        ctx.openOrCreateDatabase("records.db", 0, null).use {
            it.execSQL("CREATE TABLE visit_memos (id TEXT NOT NULL, visitId TEXT NOT NULL, textEnc TEXT NOT NULL, occurredAt TEXT NOT NULL, source TEXT NOT NULL, createdAtMs INTEGER NOT NULL, PRIMARY KEY(id))")
            it.execSQL("CREATE TABLE outbox (recordId TEXT NOT NULL, visitId TEXT NOT NULL, bodyEnc TEXT NOT NULL, attempts INTEGER NOT NULL, nextAtMs INTEGER NOT NULL, state TEXT NOT NULL, createdAtMs INTEGER NOT NULL, PRIMARY KEY(recordId))")
            it.execSQL("INSERT INTO visit_memos VALUES ('m1', 'v1', 'box', '2024-01-01T09:00:00Z', 'typed', 1)")
            it.version = 1
        }
        val db = open()
        // Version 1 had no hint column; after migration the row reads back with a null hint and
        // its text still box.
        assertEquals(listOf(VisitMemoEntity("m1", "v1", "box", "2024-01-01T09:00:00Z", "typed", 1, null)), db.dao().memos("v1"))
        db.close()
    }
}
