/*
 * Stores and reads memo rows in the `memos` table of a Room database. Writes go through one insert
 * adapter that binds all thirteen columns in a fixed order and replaces any row that conflicts on
 * a key. Every read prepares a statement on the connection Room supplies, maps rows through the
 * shared `__readMemoEntities`, and closes the statement in `finally`. `observeVisible` and
 * `observeDirtyCount` return flows that run their query again when the `memos` table changes; the
 * other methods are one-shot suspend calls. The three list columns pass through the database's
 * `Converters`, which is fetched lazily on first use.
 */
package app.welrerex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class MemoDao_Impl(
  __db: RoomDatabase,
) : MemoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMemoEntity: EntityInsertAdapter<MemoEntity>

  /**
   * If the database returns no `Converters` instance, `checkNotNull` throws
   * `IllegalStateException` the first time a list column is read or written, not when the DAO is
   * built.
   */
  private val __converters: Lazy<Converters> = lazy {
    checkNotNull(__db.getTypeConverter(Converters::class))
  }

  init {
    this.__db = __db
    this.__insertAdapterOfMemoEntity = object : EntityInsertAdapter<MemoEntity>() {
      // The thirteen placeholders follow this column list, so each bind index in `bind` must match
      // the position of its column here.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `memos` (`id`,`body`,`fileKey`,`localPhoto`,`version`,`deleted`,`updatedAt`,`dirty`,`lastError`,`pinned`,`tags`,`fileKeys`,`localPhotos`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Nullable strings are bound as SQL NULL, booleans as 0 or 1, and `version` is widened to
      // Long.
      protected override fun bind(statement: SQLiteStatement, entity: MemoEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.body)
        val _tmpFileKey: String? = entity.fileKey
        if (_tmpFileKey == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpFileKey)
        }
        val _tmpLocalPhoto: String? = entity.localPhoto
        if (_tmpLocalPhoto == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLocalPhoto)
        }
        statement.bindLong(5, entity.version.toLong())
        // For example, `deleted = true` is stored as 1, which is the value the `deleted = 0`
        // filter in the visible queries excludes.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.updatedAt)
        val _tmp_1: Int = if (entity.dirty) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastError)
        }
        val _tmp_2: Int = if (entity.pinned) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        // The same `tagsToText` serializes all three list fields, and the reader decodes them with
        // `textToTags`, so the two converters must round-trip.
        statement.bindText(11, __converters().tagsToText(entity.tags))
        statement.bindText(12, __converters().tagsToText(entity.fileKeys))
        statement.bindText(13, __converters().tagsToText(entity.localPhotos))
      }
    }
  }

  /**
   * The arguments are read-only `false` and in-transaction `true`, so each upsert runs as its own
   * write transaction.
   */
  public override suspend fun upsert(m: MemoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoEntity.insert(_connection, m)
  }

  public override fun observeVisible(): Flow<List<MemoEntity>> {
    // Pinned rows (1) sort before unpinned ones (0), then newer `updatedAt` comes first.
    // `updatedAt` is read as text, so DESC compares strings. `id` breaks ties, which keeps the
    // order fixed between runs.
    val _sql: String = "SELECT * FROM memos WHERE deleted = 0 ORDER BY pinned DESC, updatedAt DESC, id DESC"
    // The flow re-queries whenever Room invalidates the `memos` table, for example after `upsert`
    // or `clear`.
    return createFlow(__db, false, arrayOf("memos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readMemoEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun visible(): List<MemoEntity> {
    val _sql: String = "SELECT * FROM memos WHERE deleted = 0 ORDER BY pinned DESC, updatedAt DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readMemoEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This query has no `deleted` filter, so rows marked deleted but still dirty are returned as
   * well.
   */
  public override suspend fun dirty(): List<MemoEntity> {
    val _sql: String = "SELECT * FROM memos WHERE dirty = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readMemoEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<MemoEntity> {
    val _sql: String = "SELECT * FROM memos"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readMemoEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(id: String): MemoEntity? {
    val _sql: String = "SELECT * FROM memos WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // When no row matches, the list is empty and `firstOrNull` gives null.
        __readMemoEntities(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeDirtyCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM memos WHERE dirty = 1"
    return createFlow(__db, false, arrayOf("memos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // `COUNT(*)` yields one row; the fallback of 0 only covers a statement that produces no
        // row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every row is removed inside a write transaction, and both observing flows then emit again.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM memos"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Column indexes are looked up by name once, before the loop, so the column order of `SELECT *`
   * does not matter. A missing column throws before any row is read.
   */
  private fun __readMemoEntities(_stmt: SQLiteStatement): MutableList<MemoEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "fileKey")
    val _columnIndexOfLocalPhoto: Int = getColumnIndexOrThrow(_stmt, "localPhoto")
    val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
    val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
    val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
    val _columnIndexOfFileKeys: Int = getColumnIndexOrThrow(_stmt, "fileKeys")
    val _columnIndexOfLocalPhotos: Int = getColumnIndexOrThrow(_stmt, "localPhotos")
    val _result: MutableList<MemoEntity> = mutableListOf()
    while (_stmt.step()) {
      // Arguments are positional and must follow the order of `MemoEntity`'s constructor. Any
      // nonzero integer in a flag column reads as true.
      val _item: MemoEntity = MemoEntity(
        _stmt.getText(_columnIndexOfId),
        _stmt.getText(_columnIndexOfBody),
        if (_stmt.isNull(_columnIndexOfFileKey)) null else _stmt.getText(_columnIndexOfFileKey),
        if (_stmt.isNull(_columnIndexOfLocalPhoto)) null else _stmt.getText(_columnIndexOfLocalPhoto),
        _stmt.getLong(_columnIndexOfVersion).toInt(),
        _stmt.getLong(_columnIndexOfDeleted).toInt() != 0,
        _stmt.getText(_columnIndexOfUpdatedAt),
        _stmt.getLong(_columnIndexOfDirty).toInt() != 0,
        if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        _stmt.getLong(_columnIndexOfPinned).toInt() != 0,
        __converters().textToTags(_stmt.getText(_columnIndexOfTags)),
        __converters().textToTags(_stmt.getText(_columnIndexOfFileKeys)),
        __converters().textToTags(_stmt.getText(_columnIndexOfLocalPhotos)),
      )
      _result.add(_item)
    }
    return _result
  }

  private fun __converters(): Converters = __converters.value

  public companion object {
    /**
     * This lists `Converters` as the type converter the database must provide for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = listOf(Converters::class)
  }
}
