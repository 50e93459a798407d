/*
 * Room database holding memo rows at schema version 3, exposing their DAO through memos().
 */
package app.welrerex.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [MemoEntity::class],
    version = 3,
)
/**
 * Converters is a provided converter, so its instance must be added when building the database.
 */
@TypeConverters(Converters::class)
abstract class AppDb : RoomDatabase() { abstract fun memos(): MemoDao }
