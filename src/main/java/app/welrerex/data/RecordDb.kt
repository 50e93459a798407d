/*
 * Room database over the visit_memos and outbox entities at schema version 2, exposing one DAO.
 */
package app.welrerex.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [VisitMemoEntity::class, OutboxEntity::class],
    version = 2,
    autoMigrations = [],
    exportSchema = true,
)
abstract class RecordDb : RoomDatabase() {
    abstract fun dao(): RecordDao
}
