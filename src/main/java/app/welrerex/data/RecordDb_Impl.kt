/*
 * Concrete RecordDb: it supplies the open delegate that creates, drops and validates the two
 * tables, the invalidation tracker that watches them, and a single lazily built RecordDao_Impl.
 * When the database opens, Room calls the delegate. The delegate creates the tables on a fresh
 * file, runs hooks around migration and starts the invalidation tracker on open. Schema validation
 * compares the expected column layout with what the file actually holds, and it fails with an
 * Expected/Found message on the first table that differs. No type converters or auto-migrations
 * are declared.
 */
package app.welrerex.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class RecordDb_Impl : RecordDb() {
  /**
   * Built on the first dao() call and then reused, so every caller shares one DAO bound to this
   * database.
   */
  private val _recordDao: Lazy<RecordDao> = lazy {
    RecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 matches @Database; the first hash string is the same one written into
    // room_master_table in createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "a870ad6bcfe731c8fc1a7ab6c72a45de", "02d7984f88d2344c5205d5d681026d41") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must agree with onValidateSchema, or a freshly
        // created file would fail validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `visit_memos` (`id` TEXT NOT NULL, `visitId` TEXT NOT NULL, `textEnc` TEXT NOT NULL, `occurredAt` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `hint` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`recordId` TEXT NOT NULL, `visitId` TEXT NOT NULL, `bodyEnc` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `nextAtMs` INTEGER NOT NULL, `state` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`recordId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A single row with a fixed id, replaced when this runs again, records the schema identity
        // hash for later opens to compare.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a870ad6bcfe731c8fc1a7ab6c72a45de')")
      }

      // Drops only the two entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `visit_memos`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Connects the invalidation tracker to this connection so that changes to the watched
        // tables can notify observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears FTS sync triggers before migrations run, although neither table here has shadow
        // tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsVisitMemos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position: 1 for id and 0 for every other column.
        _columnsVisitMemos.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisitMemos.put("visitId", TableInfo.Column("visitId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisitMemos.put("textEnc", TableInfo.Column("textEnc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisitMemos.put("occurredAt", TableInfo.Column("occurredAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisitMemos.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisitMemos.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // hint is the one column with notNull set to false, matching its TEXT declaration without
        // NOT NULL in createAllTables.
        _columnsVisitMemos.put("hint", TableInfo.Column("hint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVisitMemos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVisitMemos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVisitMemos: TableInfo = TableInfo("visit_memos", _columnsVisitMemos, _foreignKeysVisitMemos, _indicesVisitMemos)
        val _existingVisitMemos: TableInfo = read(connection, "visit_memos")
        // A file whose columns differ, such as one still lacking hint, fails here, and outbox is
        // then not checked.
        if (!_infoVisitMemos.equals(_existingVisitMemos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |visit_memos(app.welrerex.data.VisitMemoEntity).
              | Expected:
              |""".trimMargin() + _infoVisitMemos + """
              |
              | Found:
              |""".trimMargin() + _existingVisitMemos)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("visitId", TableInfo.Column("visitId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("bodyEnc", TableInfo.Column("bodyEnc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("nextAtMs", TableInfo.Column("nextAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(app.welrerex.data.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        // Both tables matched the expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow or view tables are mapped; both entity tables are observed.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "visit_memos", "outbox")
  }

  public override fun clearAllTables() {
    // false means no foreign keys need handling while clearing, which is consistent with the empty
    // foreign-key sets above.
    super.performClear(false, "visit_memos", "outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps RecordDao to its empty converter list.
    _typeConvertersMap.put(RecordDao::class, RecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations are built, so the list is always empty.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared lazy instance, creating it on the first call.
   */
  public override fun dao(): RecordDao = _recordDao.value
}
