/*
 * Room migrations for the memos table, run in order from 1 to 2 to 3. Each adds NOT NULL columns
 * with defaults, so existing rows stay valid.
 */
package app.welrerex.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE memos ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE memos ADD COLUMN tags TEXT NOT NULL DEFAULT '[]'")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE memos ADD COLUMN fileKeys TEXT NOT NULL DEFAULT '[]'")
        db.execSQL("ALTER TABLE memos ADD COLUMN localPhotos TEXT NOT NULL DEFAULT '[]'")
        // 기존 단일 사진을 1원소 리스트로 미러(호환).
        db.execSQL("UPDATE memos SET fileKeys = '[\"' || fileKey || '\"]' WHERE fileKey IS NOT NULL")
        // The local photo is mirrored only when there is no server key, so photoCount does not
        // count one photo twice.
        db.execSQL("UPDATE memos SET localPhotos = '[\"' || localPhoto || '\"]' WHERE localPhoto IS NOT NULL AND fileKey IS NULL")
    }
}
