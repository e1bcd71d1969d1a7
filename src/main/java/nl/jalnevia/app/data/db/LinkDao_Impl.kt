/*
 * Keeps link state in two Room tables: an outbox of pending operations and a baseline of record
 * hashes. Writes use insert adapters that upsert with INSERT OR REPLACE. Reads and deletes prepare
 * raw SQL on a connection supplied by performSuspending. The compound record and resetTo calls run
 * the LinkDao default bodies inside one transaction, so their separate steps land together or not
 * at all. Outbox rows come back ordered by linkSeq and are removed by sequence number through
 * acknowledge, or all at once through clearOutbox.
 */
package nl.jalnevia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NAME_SHADOWING", "ABSTRACT_SUPER_CALL_WITH_DEFAULT_ARGUMENT_VALUE", "ACTUAL_ANNOTATIONS_NOT_MATCH_EXPECT", "COULD_BE_ABSTRACT", "DEPRECATION", "REDUNDANT_PROJECTION", "REDUNDANT_NULLABLE", "RedundantVisibilityModifier")
public class LinkDao_Impl(
  __db: RoomDatabase,
) : LinkDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLinkOutboxEntity: EntityInsertAdapter<LinkOutboxEntity>

  private val __insertAdapterOfLinkBaselineEntity: EntityInsertAdapter<LinkBaselineEntity>
  init {
    this.__db = __db
    // Outbox upsert. Because recordKey is the primary key, putting an op for a record that already
    // has one replaces the old row. So each record has at most one pending row, and that row
    // carries the newest linkSeq.
    this.__insertAdapterOfLinkOutboxEntity = object : EntityInsertAdapter<LinkOutboxEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `link_outbox` (`recordKey`,`linkSeq`,`kind`,`op`,`json`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LinkOutboxEntity) {
        statement.bindText(1, entity.recordKey)
        statement.bindLong(2, entity.linkSeq)
        // kind and op are Ints widened to SQLite integers; outbox() narrows them back with toInt,
        // so values written here round-trip unchanged.
        statement.bindLong(3, entity.kind.toLong())
        statement.bindLong(4, entity.op.toLong())
        statement.bindBlob(5, entity.json)
      }
    }
    // Baseline upsert. A row that clashes on a unique or primary key is deleted and the new one
    // inserted, so rewriting a record's hash leaves no duplicate.
    this.__insertAdapterOfLinkBaselineEntity = object : EntityInsertAdapter<LinkBaselineEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `link_baseline` (`recordKey`,`hash`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LinkBaselineEntity) {
        statement.bindText(1, entity.recordKey)
        statement.bindText(2, entity.hash)
      }
    }
  }

  /**
   * Inserts the whole list in one call with the write flags, so the items are stored as a single
   * batch.
   */
  public override suspend fun putOutbox(items: List<LinkOutboxEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLinkOutboxEntity.insert(_connection, items)
  }

  public override suspend fun putBaseline(items: List<LinkBaselineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLinkBaselineEntity.insert(_connection, items)
  }

  /**
   * Runs the interface's own body of record inside one transaction. Every step of that body
   * commits together, or all roll back if any step throws.
   */
  public override suspend fun record(
    outbox: List<LinkOutboxEntity>,
    baseline: List<LinkBaselineEntity>,
    removed: List<String>,
  ): Unit = performInTransactionSuspending(__db) {
    super@LinkDao_Impl.record(outbox, baseline, removed)
  }

  /**
   * Same transactional wrapping for the interface's resetTo body, so readers never see a
   * half-replaced baseline.
   */
  public override suspend fun resetTo(baseline: List<LinkBaselineEntity>): Unit = performInTransactionSuspending(__db) {
    super@LinkDao_Impl.resetTo(baseline)
  }

  public override suspend fun outbox(): List<LinkOutboxEntity> {
    // Ascending linkSeq returns pending ops with the lowest sequence first. An empty table yields
    // an empty list.
    val _sql: String = "SELECT * FROM link_outbox ORDER BY linkSeq ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each lookup throws if the result lacks that column, before any row is read.
        val _columnIndexOfRecordKey: Int = getColumnIndexOrThrow(_stmt, "recordKey")
        val _columnIndexOfLinkSeq: Int = getColumnIndexOrThrow(_stmt, "linkSeq")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<LinkOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LinkOutboxEntity
          val _tmpRecordKey: String
          _tmpRecordKey = _stmt.getText(_columnIndexOfRecordKey)
          val _tmpLinkSeq: Long
          _tmpLinkSeq = _stmt.getLong(_columnIndexOfLinkSeq)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          val _tmpOp: Int
          _tmpOp = _stmt.getLong(_columnIndexOfOp).toInt()
          val _tmpJson: ByteArray
          _tmpJson = _stmt.getBlob(_columnIndexOfJson)
          _item = LinkOutboxEntity(_tmpRecordKey,_tmpLinkSeq,_tmpKind,_tmpOp,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a lookup or a row read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun baseline(): List<LinkBaselineEntity> {
    // No ORDER BY here, so callers must not rely on the order of baseline rows.
    val _sql: String = "SELECT * FROM link_baseline"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRecordKey: Int = getColumnIndexOrThrow(_stmt, "recordKey")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _result: MutableList<LinkBaselineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LinkBaselineEntity
          val _tmpRecordKey: String
          _tmpRecordKey = _stmt.getText(_columnIndexOfRecordKey)
          val _tmpHash: String
          _tmpHash = _stmt.getText(_columnIndexOfHash)
          _item = LinkBaselineEntity(_tmpRecordKey,_tmpHash)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes outbox rows whose linkSeq matches. An unknown linkSeq deletes nothing and raises no
   * error.
   */
  public override suspend fun acknowledge(linkSeq: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM link_outbox WHERE linkSeq = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, linkSeq)
      _stmt.step()
    }
  }

  public override suspend fun deleteBaseline(keys: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM link_baseline WHERE recordKey IN (")
    val _inputSize: Int = keys.size
    // For keys [a, b, c] this builds IN (?,?,?), and the loop below binds a, b and c to positions
    // 1 to 3 in list order.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: String in keys) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Drops every pending op regardless of linkSeq; the baseline is left as it is.
   */
  public override suspend fun clearOutbox(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM link_outbox"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties only the baseline; the outbox is cleared separately by clearOutbox.
   */
  public override suspend fun clearBaseline(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM link_baseline"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Every column maps directly to a String, Long, Int or ByteArray, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
