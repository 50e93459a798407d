package app.welrerex.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 1→2: 새 열 `visit_memos.hint`(nullable);
 * 기존 행은 NULL 을 갖는다.
 */
val RECORDS_MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column must stay nullable TEXT with no default, or schema validation on open fails.
        db.execSQL("ALTER TABLE visit_memos ADD COLUMN hint TEXT")
    }
}
