package app.welrerex.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDb_Impl : AppDb() {
  private val _memoDao: Lazy<MemoDao> = lazy {
    MemoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "537997cc6e1cd023beb43eb2631dcedc", "537997cc6e1cd023beb43eb2631dcedc") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memos` (`id` TEXT NOT NULL, `body` TEXT NOT NULL, `fileKey` TEXT, `localPhoto` TEXT, `version` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `dirty` INTEGER NOT NULL, `lastError` TEXT, `pinned` INTEGER NOT NULL DEFAULT 0, `tags` TEXT NOT NULL DEFAULT '[]', `fileKeys` TEXT NOT NULL DEFAULT '[]', `localPhotos` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '537997cc6e1cd023beb43eb2631dcedc')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `memos`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMemos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemos.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("fileKey", TableInfo.Column("fileKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("localPhoto", TableInfo.Column("localPhoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("tags", TableInfo.Column("tags", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("fileKeys", TableInfo.Column("fileKeys", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("localPhotos", TableInfo.Column("localPhotos", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemos: TableInfo = TableInfo("memos", _columnsMemos, _foreignKeysMemos, _indicesMemos)
        val _existingMemos: TableInfo = read(connection, "memos")
        if (!_infoMemos.equals(_existingMemos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memos(app.welrerex.data.MemoEntity).
              | Expected:
              |""".trimMargin() + _infoMemos + """
              |
              | Found:
              |""".trimMargin() + _existingMemos)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "memos")
  }

  public override fun clearAllTables() {
    super.performClear(false, "memos")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MemoDao::class, MemoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun memos(): MemoDao = _memoDao.value
}
