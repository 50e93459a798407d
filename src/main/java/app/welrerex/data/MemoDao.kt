/*
 * Room access to the memos table. The non-deleted list, ordered pinned first, then newest
 * updatedAt, with id as the tie-break, is offered both as a live Flow and as a one-shot read,
 * alongside reads and counts of rows marked dirty.
 */
package app.welrerex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoDao {
    @Query("SELECT * FROM memos WHERE deleted = 0 ORDER BY pinned DESC, updatedAt DESC, id DESC")
    fun observeVisible(): Flow<List<MemoEntity>>

    @Query("SELECT * FROM memos WHERE deleted = 0 ORDER BY pinned DESC, updatedAt DESC, id DESC")
    suspend fun visible(): List<MemoEntity>

    @Query("SELECT * FROM memos WHERE dirty = 1")
    suspend fun dirty(): List<MemoEntity>

    @Query("SELECT * FROM memos")
    suspend fun all(): List<MemoEntity>

    /**
     * REPLACE overwrites the whole row that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(m: MemoEntity)

    @Query("SELECT * FROM memos WHERE id = :id")
    suspend fun get(id: String): MemoEntity?

    @Query("SELECT COUNT(*) FROM memos WHERE dirty = 1")
    fun observeDirtyCount(): Flow<Int>

    @Query("DELETE FROM memos")
    suspend fun clear()
}
