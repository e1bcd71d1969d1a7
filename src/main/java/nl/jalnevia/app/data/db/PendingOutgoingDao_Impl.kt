/*
 * Keeps the pending_outgoing table of outgoing messages awaiting delivery and maps its rows to and
 * from PendingOutgoingEntity through Room. Writes run through performSuspending with a writable
 * connection inside a transaction; one-shot reads use a read-only connection without a
 * transaction. The two observe methods return Flows that re-run their query whenever
 * pending_outgoing changes, so any upsert, update or delete made here pushes a fresh list to their
 * collectors. Every row read follows the same pattern: look up the eight column indexes by name,
 * then read each field, turning the stored expired integer into a Boolean and the kind text into
 * PendingOutgoingKind through the shared Converters instance.
 */
package nl.jalnevia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class PendingOutgoingDao_Impl(
  __db: RoomDatabase,
) : PendingOutgoingDao {
  /**
   * Connection source for every query in this class; set once in init and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * One Converters instance serves both directions of the kind column: it turns kind into text
   * when binding an insert and turns the text back into PendingOutgoingKind for every row read.
   */
  private val __converters: Converters = Converters()

  /**
   * Holds the insert SQL and the binding of entity fields to it; built in init before any method
   * can call upsert.
   */
  private val __insertAdapterOfPendingOutgoingEntity: EntityInsertAdapter<PendingOutgoingEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfPendingOutgoingEntity = object : EntityInsertAdapter<PendingOutgoingEntity>() {
      // With OR REPLACE, a row that conflicts on a unique key is deleted and the new row inserted,
      // so upsert overwrites instead of failing. The column order here fixes the placeholder order
      // that bind fills by index 1 to 8.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_outgoing` (`messageId`,`contactAddressName`,`text`,`timestamp`,`createdAt`,`nextAttemptAt`,`expired`,`kind`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingOutgoingEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.contactAddressName)
        statement.bindText(3, entity.text)
        statement.bindLong(4, entity.timestamp)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.nextAttemptAt)
        // SQLite has no boolean type, so expired is stored as 1 for true and 0 for false; readers
        // map any nonzero value back to true.
        val _tmp: Int = if (entity.expired) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // Stored as whatever text the converter produces; the queries that filter on kind = 'CHAT'
        // or kind = 'GROUP' only match if that text is exactly those words.
        statement.bindText(8, __converters.fromPendingOutgoingKind(entity.kind))
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction, so a failing insert leaves the
   * table unchanged.
   */
  public override suspend fun upsert(entity: PendingOutgoingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingOutgoingEntity.insert(_connection, entity)
  }

  public override fun observeForContact(contactAddressName: String): Flow<List<PendingOutgoingEntity>> {
    // Only rows whose kind text is 'CHAT' are returned, oldest timestamp first; rows with equal
    // timestamps come back in no guaranteed order.
    val _sql: String = "SELECT * FROM pending_outgoing WHERE contactAddressName = ? AND kind = 'CHAT' ORDER BY timestamp ASC"
    // The Flow watches pending_outgoing and re-runs this block after each change to the table,
    // emitting a new list each time, including an empty list when no rows match.
    return createFlow(__db, false, arrayOf("pending_outgoing")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactAddressName)
        // Indexes are resolved by name once per run, so the mapping does not depend on the table's
        // column order; a missing column makes the lookup throw instead of reading the wrong
        // field.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt, "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfExpired: Int = getColumnIndexOrThrow(_stmt, "expired")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<PendingOutgoingEntity> = mutableListOf()
        // Each step advances to the next row and returns false after the last one, so an empty
        // result skips the loop and yields an empty list.
        while (_stmt.step()) {
          val _item: PendingOutgoingEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpExpired: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExpired).toInt()
          // Any nonzero stored value counts as expired; for example 1 gives true and 0 gives
          // false.
          _tmpExpired = _tmp != 0
          val _tmpKind: PendingOutgoingKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toPendingOutgoingKind(_tmp_1)
          _item = PendingOutgoingEntity(_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpCreatedAt,_tmpNextAttemptAt,_tmpExpired,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or the kind
        // conversion throws.
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<PendingOutgoingEntity>> {
    // Same CHAT filter and ordering as observeForContact, but across every contact, so the list
    // mixes contacts sorted only by timestamp.
    val _sql: String = "SELECT * FROM pending_outgoing WHERE kind = 'CHAT' ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("pending_outgoing")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt, "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfExpired: Int = getColumnIndexOrThrow(_stmt, "expired")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<PendingOutgoingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOutgoingEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpExpired: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExpired).toInt()
          _tmpExpired = _tmp != 0
          val _tmpKind: PendingOutgoingKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toPendingOutgoingKind(_tmp_1)
          _item = PendingOutgoingEntity(_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpCreatedAt,_tmpNextAttemptAt,_tmpExpired,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<PendingOutgoingEntity> {
    // Unlike the observe methods, this has no kind filter, so GROUP rows and rows already marked
    // expired are included.
    val _sql: String = "SELECT * FROM pending_outgoing ORDER BY timestamp ASC"
    // The first flag asks for a read-only connection and the second skips the transaction, since a
    // single SELECT needs no rollback.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt, "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfExpired: Int = getColumnIndexOrThrow(_stmt, "expired")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<PendingOutgoingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOutgoingEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpExpired: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExpired).toInt()
          _tmpExpired = _tmp != 0
          val _tmpKind: PendingOutgoingKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toPendingOutgoingKind(_tmp_1)
          _item = PendingOutgoingEntity(_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpCreatedAt,_tmpNextAttemptAt,_tmpExpired,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForContact(contactAddressName: String): List<PendingOutgoingEntity> {
    // No kind filter and no ORDER BY, so the result holds every kind for the contact in whatever
    // order SQLite returns.
    val _sql: String = "SELECT * FROM pending_outgoing WHERE contactAddressName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactAddressName)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt, "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfExpired: Int = getColumnIndexOrThrow(_stmt, "expired")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<PendingOutgoingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOutgoingEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpExpired: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExpired).toInt()
          _tmpExpired = _tmp != 0
          val _tmpKind: PendingOutgoingKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toPendingOutgoingKind(_tmp_1)
          _item = PendingOutgoingEntity(_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpCreatedAt,_tmpNextAttemptAt,_tmpExpired,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(messageId: String): PendingOutgoingEntity? {
    val _sql: String = "SELECT * FROM pending_outgoing WHERE messageId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt, "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfExpired: Int = getColumnIndexOrThrow(_stmt, "expired")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        // Only the first row found is read; with no match the result is null instead of an
        // exception.
        val _result: PendingOutgoingEntity?
        if (_stmt.step()) {
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpExpired: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExpired).toInt()
          _tmpExpired = _tmp != 0
          val _tmpKind: PendingOutgoingKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toPendingOutgoingKind(_tmp_1)
          _result = PendingOutgoingEntity(_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpCreatedAt,_tmpNextAttemptAt,_tmpExpired,_tmpKind)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun contactsWithPending(): List<String> {
    // DISTINCT gives each contact name once, no matter how many rows it has; every kind and
    // expired rows count, and the order is not fixed.
    val _sql: String = "SELECT DISTINCT contactAddressName FROM pending_outgoing"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is the only column this SELECT returns, so no name lookup is needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one row's retry time; if no row has this messageId the UPDATE changes nothing and no
   * error is raised.
   */
  public override suspend fun updateNextAttempt(messageId: String, nextAttemptAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_outgoing SET nextAttemptAt = ? WHERE messageId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, nextAttemptAt)
      // Placeholders are numbered in the order they appear in the SQL: 1 is the new time and 2 the
      // messageId.
      _argIndex = 2
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    }
  }

  /**
   * Sets the flag to 1 without deleting the row, so expired rows stay visible to getAll,
   * getForContact, getById and contactsWithPending.
   */
  public override suspend fun markExpired(messageId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_outgoing SET expired = 1 WHERE messageId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    }
  }

  /**
   * Removes at most the rows with this exact messageId; a missing id is a silent no-op.
   */
  public override suspend fun delete(messageId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_outgoing WHERE messageId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    }
  }

  /**
   * Removes every row for the contact regardless of kind or expired state.
   */
  public override suspend fun deleteForContact(contactAddressName: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_outgoing WHERE contactAddressName = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, contactAddressName)
      _stmt.step()
    }
  }

  public override suspend fun deleteGroupDeliveries(prefix: String, contactAddressName: String?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_outgoing WHERE kind = 'GROUP' AND messageId LIKE ? || '%' AND (? IS NULL OR contactAddressName = ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, prefix)
      _argIndex = 2
      // The contact value is bound to both placeholder 2 and placeholder 3; for example contact
      // null binds NULL twice, making the condition true for every row, while contact "bob" keeps
      // only rows whose contactAddressName is "bob".
      if (contactAddressName == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, contactAddressName)
      }
      _argIndex = 3
      if (contactAddressName == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, contactAddressName)
      }
      _stmt.step()
    }
  }

  /**
   * Empties the whole table in one transaction; observers of pending_outgoing then receive empty
   * lists.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_outgoing"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns no converter classes to supply from outside; the Converters used here is created
     * directly in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
