/*
 * Implements RecordDao with SQL against two tables: visit_memos holds memos per visit, and outbox
 * holds rows keyed by recordId. Every method runs through performBlocking on the shared database.
 * Writes run inside a transaction, and reads run read-only without one. Inserts go through two
 * reusable insert adapters that bind entity fields to positional parameters, and reads map each
 * result row back into an entity by looked-up column index. A memo insert keeps the existing row
 * when the id clashes, while an outbox put overwrites it, so putOutbox also serves as an update.
 */
package app.welrerex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class RecordDao_Impl(
  __db: RoomDatabase,
) : RecordDao {
  /**
   * Database handle used by every query; it is set once in init from the constructor argument.
   */
  private val __db: RoomDatabase

  /**
   * A duplicate id makes the insert a silent no-op: the stored memo is kept and the new one is
   * dropped.
   */
  private val __insertAdapterOfVisitMemoEntity: EntityInsertAdapter<VisitMemoEntity>
        = object : EntityInsertAdapter<VisitMemoEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `visit_memos` (`id`,`visitId`,`textEnc`,`occurredAt`,`source`,`createdAtMs`,`hint`) VALUES (?,?,?,?,?,?,?)"

    // Positions 1 to 7 follow the column list in the query above; reordering one side without the
    // other stores values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: VisitMemoEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.visitId)
      statement.bindText(3, entity.textEnc)
      statement.bindText(4, entity.occurredAt)
      statement.bindText(5, entity.source)
      statement.bindLong(6, entity.createdAtMs)
      val _tmpHint: String? = entity.hint
      // hint is the only nullable column, so a null value needs bindNull instead of bindText.
      if (_tmpHint == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpHint)
      }
    }
  }

  /**
   * REPLACE deletes any row with the same recordId and inserts the new one, so every field,
   * including attempts and nextAtMs, takes the entity's values.
   */
  private val __insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity>
        = object : EntityInsertAdapter<OutboxEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `outbox` (`recordId`,`visitId`,`bodyEnc`,`attempts`,`nextAtMs`,`state`,`createdAtMs`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
      statement.bindText(1, entity.recordId)
      statement.bindText(2, entity.visitId)
      statement.bindText(3, entity.bodyEnc)
      statement.bindLong(4, entity.attempts.toLong())
      statement.bindLong(5, entity.nextAtMs)
      statement.bindText(6, entity.state)
      statement.bindLong(7, entity.createdAtMs)
    }
  }

  init {
    this.__db = __db
  }

  /**
   * The arguments false, true mean a write that runs inside a transaction.
   */
  public override fun addMemo(m: VisitMemoEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfVisitMemoEntity.insert(_connection, m)
  }

  public override fun putOutbox(e: OutboxEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfOutboxEntity.insert(_connection, e)
  }

  /**
   * Rows come back ordered by occurredAt, compared as text, then by id, so memos with equal
   * occurredAt still keep a stable order; an unknown visitId gives an empty list.
   */
  public override fun memos(visitId: String): List<VisitMemoEntity> {
    val _sql: String = "SELECT * FROM visit_memos WHERE visitId = ? ORDER BY occurredAt, id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, visitId)
        // Indexes are looked up by name once before the loop; a missing column throws instead of
        // reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVisitId: Int = getColumnIndexOrThrow(_stmt, "visitId")
        val _columnIndexOfTextEnc: Int = getColumnIndexOrThrow(_stmt, "textEnc")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfHint: Int = getColumnIndexOrThrow(_stmt, "hint")
        val _result: MutableList<VisitMemoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VisitMemoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpVisitId: String
          _tmpVisitId = _stmt.getText(_columnIndexOfVisitId)
          val _tmpTextEnc: String
          _tmpTextEnc = _stmt.getText(_columnIndexOfTextEnc)
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpHint: String?
          if (_stmt.isNull(_columnIndexOfHint)) {
            _tmpHint = null
          } else {
            _tmpHint = _stmt.getText(_columnIndexOfHint)
          }
          _item = VisitMemoEntity(_tmpId,_tmpVisitId,_tmpTextEnc,_tmpOccurredAt,_tmpSource,_tmpCreatedAtMs,_tmpHint)
          _result.add(_item)
        }
        // The last expression of the block is the returned list; finally closes the statement even
        // when mapping throws.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun outbox(): List<OutboxEntity> {
    // Returns the oldest createdAtMs first, read-only and without a transaction.
    val _sql: String = "SELECT * FROM outbox ORDER BY createdAtMs"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfVisitId: Int = getColumnIndexOrThrow(_stmt, "visitId")
        val _columnIndexOfBodyEnc: Int = getColumnIndexOrThrow(_stmt, "bodyEnc")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfNextAtMs: Int = getColumnIndexOrThrow(_stmt, "nextAtMs")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpVisitId: String
          _tmpVisitId = _stmt.getText(_columnIndexOfVisitId)
          val _tmpBodyEnc: String
          _tmpBodyEnc = _stmt.getText(_columnIndexOfBodyEnc)
          val _tmpAttempts: Int
          // The INTEGER column is read as Long and narrowed back to the entity's Int field.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpNextAtMs: Long
          _tmpNextAtMs = _stmt.getLong(_columnIndexOfNextAtMs)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item =
              OutboxEntity(_tmpRecordId,_tmpVisitId,_tmpBodyEnc,_tmpAttempts,_tmpNextAtMs,_tmpState,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting a recordId that is absent changes nothing and raises no error.
   */
  public override fun removeOutbox(recordId: String) {
    val _sql: String = "DELETE FROM outbox WHERE recordId = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict: with beforeMs 1000, a memo created at 999 is deleted and one created
   * at 1000 is kept.
   */
  public override fun sweepMemos(beforeMs: Long): Int {
    val _sql: String = "DELETE FROM visit_memos WHERE createdAtMs < ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, beforeMs)
        _stmt.step()
        // This is the changed-row count of the last statement on this connection, which is the
        // number of memos deleted, or 0 when none matched.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The DAO needs no type converters; RecordDb_Impl reports this empty list for RecordDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
