package app.welrerex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecordDao {
    /**
     * A memo whose id already exists is ignored; the stored row wins.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun addMemo(m: VisitMemoEntity)

    /**
     * Ordered by occurredAt as text, then by id.
     */
    @Query("SELECT * FROM visit_memos WHERE visitId = :visitId ORDER BY occurredAt, id")
    fun memos(visitId: String): List<VisitMemoEntity>

    // beforeMs 보다 먼저 만든 메모를 지우고 지운 수를 돌려준다
    @Query("DELETE FROM visit_memos WHERE createdAtMs < :beforeMs")
    fun sweepMemos(beforeMs: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putOutbox(e: OutboxEntity)

    /**
     * Returns every row whatever its state, oldest createdAtMs first. Callers compare
     * nextAtMs with the current time.
     */
    @Query("SELECT * FROM outbox ORDER BY createdAtMs")
    fun outbox(): List<OutboxEntity>

    @Query("DELETE FROM outbox WHERE recordId = :recordId")
    fun removeOutbox(recordId: String)
}
