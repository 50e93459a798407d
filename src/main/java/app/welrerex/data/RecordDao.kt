package app.welrerex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecordDao {
    /**
     * A plain insert aborts on a duplicate primary key.
     */
    @Insert
    fun addMemo(m: VisitMemoEntity)

    /**
     * Malformed rows are hidden here until sweepMemos removes them.
     */
    @Query("SELECT * FROM memos WHERE visitId = :visitId AND malformed = 0 ORDER BY at")
    fun memos(visitId: String): List<VisitMemoEntity>

    // 고아(방문 PK 없음) · 비정상(malformed) · 만료 메모 일괄 제거
    @Query("DELETE FROM memos WHERE malformed = 1 OR expiredAt <= :beforeMs OR NOT EXISTS (SELECT 1 FROM visits v WHERE v.id = memos.visitId)")
    fun sweepMemos(beforeMs: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putOutbox(e: OutboxEntity)

    /**
     * Returns every pending row, not only due ones, earliest nextAtMs first. Callers compare
     * nextAtMs with the current time.
     */
    @Query("SELECT * FROM outbox WHERE state = 'pending' ORDER BY nextAtMs")
    fun outbox(): List<OutboxEntity>

    @Query("DELETE FROM outbox WHERE recordId = :recordId")
    fun removeOutbox(recordId: String)
}
