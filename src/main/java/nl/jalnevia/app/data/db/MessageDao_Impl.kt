/*
 * Implements the message store on top of Room's RoomDatabase, reading and writing the `messages`
 * table through hand-written SQL. Inserts go through two EntityInsertAdapter objects that differ
 * only in their conflict clause. Reads map each row into a MessageEntity, and enum columns pass
 * through one shared Converters instance in both directions. Write methods run through
 * performSuspending in a writable transaction, and one-shot reads run on a read-only connection.
 * The observe* methods wrap the same queries in createFlow, so each one re-runs and emits again
 * whenever a write touches `messages`.
 */
package nl.jalnevia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * All SQL text, parameter positions and column names for messages live in this class. Adding a
 * column therefore needs matching edits in both insert statements and bind methods, in every
 * row-mapping block, and in each MessageEntity constructor call, whose arguments are positional.
 */
@Suppress("ClassName", "LocalVariableName")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Passed to every performSuspending and createFlow call. It supplies the connections and the
   * table-change notifications that drive the Flow-returning methods.
   */
  private val __db: RoomDatabase

  /**
   * Used by insert. It uses INSERT OR IGNORE, so a row that breaks a uniqueness or primary-key
   * constraint is skipped without an exception being thrown.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  /**
   * Used by insertAll. It uses INSERT OR ABORT, so a conflicting row makes the statement fail and
   * throw. Because insertAll runs inside a transaction, the exception also ends that transaction
   * without committing the batch.
   */
  private val __insertAdapterOfMessageEntity_1: EntityInsertAdapter<MessageEntity>

  /**
   * The from* methods turn enums into stored text when binding, and the to* methods turn text back
   * into enums when reading. The stored strings must stay stable, because unreadIncomingIds,
   * markOutgoingRead and failStuckSendingFiles compare against literal text in their SQL.
   */
  private val __converters: Converters = Converters()
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // The sixteen placeholders are matched by position to the bind calls below. nullif(?, 0)
      // turns an id of 0 into NULL and passes any other id through unchanged. For example, id 0 is
      // written as NULL, while id 42 is written as 42.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `messages` (`id`,`messageId`,`contactAddressName`,`text`,`timestamp`,`outgoing`,`kind`,`fileName`,`mimeType`,`fileSizeBytes`,`localPath`,`fileStatus`,`callVideo`,`callOutcome`,`callDurationSec`,`readAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills positions 1 to 16 in the same order as the column list in createQuery. Swapping two
      // lines here would store values in the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.messageId)
        statement.bindText(3, entity.contactAddressName)
        statement.bindText(4, entity.text)
        statement.bindLong(5, entity.timestamp)
        // SQLite has no boolean type, so outgoing is stored as 1 for true and 0 for false. The
        // readers turn any nonzero value back into true.
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // kind is non-null, so the converter's text is bound directly with no NULL branch.
        statement.bindText(7, __converters.fromMessageKind(entity.kind))
        // Each nullable column binds NULL explicitly when its field is null, so every position
        // from 8 to 16 gets a value for every entity.
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFileName)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpMimeType)
        }
        val _tmpFileSizeBytes: Long? = entity.fileSizeBytes
        if (_tmpFileSizeBytes == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFileSizeBytes)
        }
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocalPath)
        }
        // The null check runs on the converter's output, not on the field itself. Whatever
        // fromFileMessageStatus returns for a given status therefore decides whether NULL or text
        // is stored.
        val _tmpFileStatus: FileMessageStatus? = entity.fileStatus
        val _tmp_1: String? = __converters.fromFileMessageStatus(_tmpFileStatus)
        if (_tmp_1 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_1)
        }
        val _tmpCallVideo: Boolean? = entity.callVideo
        // The nullable Boolean is kept as three states: null binds NULL, true binds 1, and false
        // binds 0. This keeps an absent value distinct from false.
        val _tmp_2: Int? = _tmpCallVideo?.let { if (it) 1 else 0 }
        if (_tmp_2 == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp_2.toLong())
        }
        // callOutcome follows the same rule as fileStatus: the converter's result, not the field,
        // decides whether NULL is bound.
        val _tmpCallOutcome: CallOutcome? = entity.callOutcome
        val _tmp_3: String? = __converters.fromCallOutcome(_tmpCallOutcome)
        if (_tmp_3 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmp_3)
        }
        val _tmpCallDurationSec: Long? = entity.callDurationSec
        if (_tmpCallDurationSec == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpCallDurationSec)
        }
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpReadAt)
        }
      }
    }
    // Same bind logic as the first adapter; only the conflict clause in the SQL differs. Both bind
    // bodies have to change together whenever a column is added or reordered.
    this.__insertAdapterOfMessageEntity_1 = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `messages` (`id`,`messageId`,`contactAddressName`,`text`,`timestamp`,`outgoing`,`kind`,`fileName`,`mimeType`,`fileSizeBytes`,`localPath`,`fileStatus`,`callVideo`,`callOutcome`,`callDurationSec`,`readAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.messageId)
        statement.bindText(3, entity.contactAddressName)
        statement.bindText(4, entity.text)
        statement.bindLong(5, entity.timestamp)
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, __converters.fromMessageKind(entity.kind))
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFileName)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpMimeType)
        }
        val _tmpFileSizeBytes: Long? = entity.fileSizeBytes
        if (_tmpFileSizeBytes == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFileSizeBytes)
        }
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocalPath)
        }
        val _tmpFileStatus: FileMessageStatus? = entity.fileStatus
        val _tmp_1: String? = __converters.fromFileMessageStatus(_tmpFileStatus)
        if (_tmp_1 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_1)
        }
        val _tmpCallVideo: Boolean? = entity.callVideo
        val _tmp_2: Int? = _tmpCallVideo?.let { if (it) 1 else 0 }
        if (_tmp_2 == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp_2.toLong())
        }
        val _tmpCallOutcome: CallOutcome? = entity.callOutcome
        val _tmp_3: String? = __converters.fromCallOutcome(_tmpCallOutcome)
        if (_tmp_3 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmp_3)
        }
        val _tmpCallDurationSec: Long? = entity.callDurationSec
        if (_tmpCallDurationSec == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpCallDurationSec)
        }
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpReadAt)
        }
      }
    }
  }

  /**
   * Calls performSuspending with read-only false and in-transaction true. A message that conflicts
   * is dropped silently, and the Unit return gives the caller no sign of whether the row was
   * stored.
   */
  public override suspend fun insert(message: MessageEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  /**
   * Inserts the whole list in one transaction through the OR ABORT adapter. A single conflicting
   * entity therefore fails the entire call instead of being skipped.
   */
  public override suspend fun insertAll(messages: List<MessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity_1.insert(_connection, messages)
  }

  /**
   * Returns one contact's messages, oldest first by timestamp. Messages with equal timestamps have
   * no defined order between them.
   */
  public override fun observeForContact(contactAddressName: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE contactAddressName = ? ORDER BY timestamp ASC"
    // Runs the block when the Flow is first collected and again after each write recorded on
    // `messages`, emitting a new list each time. Because change tracking is per table, writes to
    // other contacts' rows also trigger a re-query.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has a single ?, so the contact name is bound at position 1.
        _stmt.bindText(_argIndex, contactAddressName)
        // Column positions are looked up by name once, before the loop, so the mapping does not
        // depend on the order in which SELECT * returns columns. A missing column throws here,
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt,
            "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfFileStatus: Int = getColumnIndexOrThrow(_stmt, "fileStatus")
        val _columnIndexOfCallVideo: Int = getColumnIndexOrThrow(_stmt, "callVideo")
        val _columnIndexOfCallOutcome: Int = getColumnIndexOrThrow(_stmt, "callOutcome")
        val _columnIndexOfCallDurationSec: Int = getColumnIndexOrThrow(_stmt, "callDurationSec")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step() moves to the next row and returns false once past the last one. A contact with no
        // messages yields an empty list, not null.
        while (_stmt.step()) {
          val _item: MessageEntity
          // id, messageId, contactAddressName, text and timestamp are read without null checks,
          // matching their non-null Kotlin types.
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          // Read as a Long, narrowed to Int, and then compared with 0. For example, a stored 1 or
          // 2 becomes true and 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpKind: MessageKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          // toMessageKind receives the raw stored text. How it handles text it does not recognise
          // is decided inside Converters.
          _tmpKind = __converters.toMessageKind(_tmp_1)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpFileStatus: FileMessageStatus?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfFileStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfFileStatus)
          }
          // The converter is called with null for a NULL column and decides the resulting status
          // itself; this code does not short-circuit to null.
          _tmpFileStatus = __converters.toFileMessageStatus(_tmp_2)
          val _tmpCallVideo: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCallVideo)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCallVideo).toInt()
          }
          // Restores the three states written at bind time: NULL becomes null, 0 becomes false,
          // and any other value becomes true.
          _tmpCallVideo = _tmp_3?.let { it != 0 }
          val _tmpCallOutcome: CallOutcome?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfCallOutcome)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCallOutcome)
          }
          // Same pattern as fileStatus: the stored text, or null, is passed to toCallOutcome,
          // which returns the enum or null.
          _tmpCallOutcome = __converters.toCallOutcome(_tmp_4)
          val _tmpCallDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfCallDurationSec)) {
            _tmpCallDurationSec = null
          } else {
            _tmpCallDurationSec = _stmt.getLong(_columnIndexOfCallDurationSec)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          // The constructor arguments are positional and follow the entity's field order.
          // Reordering either side would silently swap values of the same type, for example
          // fileName and mimeType.
          _item =
              MessageEntity(_tmpId,_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpOutgoing,_tmpKind,_tmpFileName,_tmpMimeType,_tmpFileSizeBytes,_tmpLocalPath,_tmpFileStatus,_tmpCallVideo,_tmpCallOutcome,_tmpCallDurationSec,_tmpReadAt)
          _result.add(_item)
        }
        // The finished list is the block's return value, and createFlow emits it as the next Flow
        // item.
        _result
      } finally {
        // finally closes the statement both after a normal return and after an exception, for
        // example one thrown by getColumnIndexOrThrow or by a converter.
        _stmt.close()
      }
    }
  }

  /**
   * Emits, for each contact, the message or messages carrying that contact's largest timestamp. It
   * re-queries after any write to `messages`.
   */
  public override fun observeLatestPerContact(): Flow<List<MessageEntity>> {
    // The subquery finds each contact's largest timestamp, and the join keeps rows that match both
    // the contact and that timestamp. Ties return every tied row: a contact with messages at 10,
    // 20 and 20 yields two rows. There is no ORDER BY, so the order of contacts in the list is
    // unspecified.
    val _sql: String =
        """
        |
        |        SELECT m.* FROM messages m
        |        INNER JOIN (
        |            SELECT contactAddressName, MAX(timestamp) AS maxTimestamp FROM messages GROUP BY contactAddressName
        |        ) latest ON m.contactAddressName = latest.contactAddressName AND m.timestamp = latest.maxTimestamp
        |        
        """.trimMargin()
    // There is no parameter to bind, so the statement runs as prepared.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // m.* produces the same unprefixed column names as SELECT *, so the name lookups and row
        // mapping work exactly as in observeForContact.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt,
            "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfFileStatus: Int = getColumnIndexOrThrow(_stmt, "fileStatus")
        val _columnIndexOfCallVideo: Int = getColumnIndexOrThrow(_stmt, "callVideo")
        val _columnIndexOfCallOutcome: Int = getColumnIndexOrThrow(_stmt, "callOutcome")
        val _columnIndexOfCallDurationSec: Int = getColumnIndexOrThrow(_stmt, "callDurationSec")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpKind: MessageKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMessageKind(_tmp_1)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpFileStatus: FileMessageStatus?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfFileStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfFileStatus)
          }
          _tmpFileStatus = __converters.toFileMessageStatus(_tmp_2)
          val _tmpCallVideo: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCallVideo)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCallVideo).toInt()
          }
          _tmpCallVideo = _tmp_3?.let { it != 0 }
          val _tmpCallOutcome: CallOutcome?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfCallOutcome)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCallOutcome)
          }
          _tmpCallOutcome = __converters.toCallOutcome(_tmp_4)
          val _tmpCallDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfCallDurationSec)) {
            _tmpCallDurationSec = null
          } else {
            _tmpCallDurationSec = _stmt.getLong(_columnIndexOfCallDurationSec)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          _item =
              MessageEntity(_tmpId,_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpOutgoing,_tmpKind,_tmpFileName,_tmpMimeType,_tmpFileSizeBytes,_tmpLocalPath,_tmpFileStatus,_tmpCallVideo,_tmpCallOutcome,_tmpCallDurationSec,_tmpReadAt)
          _result.add(_item)
        }
        // The list may hold more rows than there are contacts, because of the timestamp ties
        // described above.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of this contact's incoming text messages that have no readAt. outgoing = 0
   * excludes sent messages, and kind = 'TEXT' excludes files and any other kind.
   */
  public override suspend fun unreadIncomingIds(contactAddressName: String): List<String> {
    val _sql: String =
        "SELECT messageId FROM messages WHERE contactAddressName = ? AND outgoing = 0 AND kind = 'TEXT' AND readAt IS NULL"
    // One-shot reads call performSuspending with read-only true and no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactAddressName)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only messageId is selected, so column 0 is read directly without a name lookup.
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
   * Returns the row with this messageId, or null if there is none. If more than one row matched,
   * LIMIT 1 returns one of them with no defined choice.
   */
  public override suspend fun getByMessageId(messageId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE messageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt,
            "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfFileStatus: Int = getColumnIndexOrThrow(_stmt, "fileStatus")
        val _columnIndexOfCallVideo: Int = getColumnIndexOrThrow(_stmt, "callVideo")
        val _columnIndexOfCallOutcome: Int = getColumnIndexOrThrow(_stmt, "callOutcome")
        val _columnIndexOfCallDurationSec: Int = getColumnIndexOrThrow(_stmt, "callDurationSec")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpKind: MessageKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMessageKind(_tmp_1)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpFileStatus: FileMessageStatus?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfFileStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfFileStatus)
          }
          _tmpFileStatus = __converters.toFileMessageStatus(_tmp_2)
          val _tmpCallVideo: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCallVideo)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCallVideo).toInt()
          }
          _tmpCallVideo = _tmp_3?.let { it != 0 }
          val _tmpCallOutcome: CallOutcome?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfCallOutcome)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCallOutcome)
          }
          _tmpCallOutcome = __converters.toCallOutcome(_tmp_4)
          val _tmpCallDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfCallDurationSec)) {
            _tmpCallDurationSec = null
          } else {
            _tmpCallDurationSec = _stmt.getLong(_columnIndexOfCallDurationSec)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          _result =
              MessageEntity(_tmpId,_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpOutgoing,_tmpKind,_tmpFileName,_tmpMimeType,_tmpFileSizeBytes,_tmpLocalPath,_tmpFileStatus,_tmpCallVideo,_tmpCallOutcome,_tmpCallDurationSec,_tmpReadAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-shot snapshot of every message across all contacts, ordered by id ascending. It
   * does not react to later writes.
   */
  public override suspend fun getAll(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column lookups and row mapping are the same as in observeForContact.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContactAddressName: Int = getColumnIndexOrThrow(_stmt,
            "contactAddressName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfFileStatus: Int = getColumnIndexOrThrow(_stmt, "fileStatus")
        val _columnIndexOfCallVideo: Int = getColumnIndexOrThrow(_stmt, "callVideo")
        val _columnIndexOfCallOutcome: Int = getColumnIndexOrThrow(_stmt, "callOutcome")
        val _columnIndexOfCallDurationSec: Int = getColumnIndexOrThrow(_stmt, "callDurationSec")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContactAddressName: String
          _tmpContactAddressName = _stmt.getText(_columnIndexOfContactAddressName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpKind: MessageKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toMessageKind(_tmp_1)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpFileStatus: FileMessageStatus?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfFileStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfFileStatus)
          }
          _tmpFileStatus = __converters.toFileMessageStatus(_tmp_2)
          val _tmpCallVideo: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCallVideo)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCallVideo).toInt()
          }
          _tmpCallVideo = _tmp_3?.let { it != 0 }
          val _tmpCallOutcome: CallOutcome?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfCallOutcome)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCallOutcome)
          }
          _tmpCallOutcome = __converters.toCallOutcome(_tmp_4)
          val _tmpCallDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfCallDurationSec)) {
            _tmpCallDurationSec = null
          } else {
            _tmpCallDurationSec = _stmt.getLong(_columnIndexOfCallDurationSec)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          _item =
              MessageEntity(_tmpId,_tmpMessageId,_tmpContactAddressName,_tmpText,_tmpTimestamp,_tmpOutgoing,_tmpKind,_tmpFileName,_tmpMimeType,_tmpFileSizeBytes,_tmpLocalPath,_tmpFileStatus,_tmpCallVideo,_tmpCallOutcome,_tmpCallDurationSec,_tmpReadAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the row count of `messages`, re-queried after every recorded write. This includes
   * updates such as markIncomingRead that leave the count unchanged.
   */
  public override fun observeChanges(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM messages"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY returns one row, so step() succeeds. The 0 branch covers a
        // statement that returns no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * One-shot version of the same count, run on a read-only connection.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * Deletes every message of one contact inside a transaction. A contact with no rows changes
   * nothing and raises no error.
   */
  public override suspend fun deleteForContact(contactAddressName: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE contactAddressName = ?"
    // use closes the statement after the step, including when step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, contactAddressName)
      // A single step runs the DELETE; it returns no rows to read.
      _stmt.step()
    }
  }

  /**
   * Sets readAt on incoming messages whose ids are in the list. readAt IS NULL keeps the first
   * read time, so rows that are already marked are not overwritten. Unlike markOutgoingRead, there
   * is no contact or kind filter.
   */
  public override suspend fun markIncomingRead(messageIds: List<String>, readAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL is built at call time because the number of placeholders in the IN list equals the
    // size of the list.
    _stringBuilder.append("UPDATE messages SET readAt = ? WHERE outgoing = 0 AND readAt IS NULL AND messageId IN (")
    val _inputSize: Int = messageIds.size
    // For example, the ids ["a","b","c"] produce "IN (?,?,?)", with readAt bound at position 1 and
    // the ids at positions 2, 3 and 4.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // readAt is bound first because its ? comes before the IN list in the SQL text.
      _stmt.bindLong(_argIndex, readAt)
      _argIndex = 2
      for (_item: String in messageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Sets readAt on this contact's outgoing text messages whose ids are in the list. Ids that
   * belong to another contact or another kind are ignored, and a readAt that is already set is
   * kept.
   */
  public override suspend fun markOutgoingRead(
    contactAddressName: String,
    messageIds: List<String>,
    readAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    // Parameter order is readAt at 1, the contact at 2, and the ids from 3 onward. For example,
    // with the ids ["x","y"], x goes to position 3 and y to position 4.
    _stringBuilder.append("UPDATE messages SET readAt = ? WHERE contactAddressName = ? AND outgoing = 1 AND kind = 'TEXT' AND readAt IS NULL AND messageId IN (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, readAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, contactAddressName)
      _argIndex = 3
      for (_item: String in messageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // A single step applies the UPDATE. The number of rows changed is not returned to the
      // caller.
      _stmt.step()
    }
  }

  /**
   * Sets fileStatus on every row with this messageId. No match changes nothing and raises no
   * error, and kind is not checked.
   */
  public override suspend fun updateFileStatus(messageId: String, status: FileMessageStatus): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET fileStatus = ? WHERE messageId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // status is non-null, but the converter returns a nullable String. If it returns null, NULL
      // is bound and the column is cleared.
      val _tmp: String? = __converters.fromFileMessageStatus(status)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    }
  }

  /**
   * Changes every file row still in SENDING to FAILED, across all contacts. The SQL compares
   * literal text, so it only matches when Converters stores these statuses as exactly 'SENDING'
   * and 'FAILED'.
   */
  public override suspend fun failStuckSendingFiles(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE messages SET fileStatus = 'FAILED' WHERE kind = 'FILE' AND fileStatus = 'SENDING'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes every row in one statement inside a transaction. Each active Flow from this class then
   * re-runs, emitting empty lists and a count of 0.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Lists no classes. The Converters used by this class is constructed in its own field rather
   * than supplied from outside.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
