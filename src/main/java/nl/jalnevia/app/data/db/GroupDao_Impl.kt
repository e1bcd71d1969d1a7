/*
 * Stores and reads group chat data in SQLite through Room, covering six tables: groups,
 * group_events, group_messages, group_receipts, group_members and group_requests. Each row is
 * turned into an entity by binding parameters into prepared statements and reading result columns
 * back into constructors by position. Inserts go through per-table insert adapters built once in
 * init; updates and deletes prepare their own statements, and all writes run through
 * performSuspending as writable transactions. One-shot reads run as read-only suspending calls,
 * while the observe methods wrap the same queries in createFlow so they re-run when a listed table
 * changes. Enum-like columns pass through one shared Converters instance in both directions,
 * booleans are stored as 1 or 0, and nullable fields are stored as SQL NULL.
 */
package nl.jalnevia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements GroupDao over the RoomDatabase passed to the constructor. Every statement is prepared
 * on a connection handed to a lambda and closed before that lambda returns, either in a finally
 * block or through use, so no statement outlives the call that made it. Reads pass isReadOnly =
 * true without a transaction, and writes pass false with a transaction, which keeps each single
 * write atomic on its own.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  /**
   * Declared without an initializer and set in init. Every method hands it to performSuspending,
   * performInTransactionSuspending or createFlow, which supply the connection that the statement
   * is prepared on.
   */
  private val __db: RoomDatabase

  /**
   * One instance per DAO, built here because getRequiredConverters lists no converters to be
   * supplied from outside. It turns GroupStatus, GroupJoinMode and GroupRequestKind into stored
   * text in the bind functions and back again in the readers. A value only round-trips if both
   * directions agree, and the status literals in observeVisibleGroups only match if they equal the
   * text this instance writes.
   */
  private val __converters: Converters = Converters()

  /**
   * Pairs the 26-column INSERT for groups with its bind function. Binding is positional, so the
   * placeholder order in createQuery must match the bind indices one for one. A shifted index
   * stores a value in the wrong column without raising any error.
   */
  private val __insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity>

  /**
   * Writes group_events rows with INSERT OR ABORT. Unlike the group, message, member and request
   * adapters, a row whose key clashes with a stored one makes the insert throw and leaves the
   * existing row untouched.
   */
  private val __insertAdapterOfGroupEventEntity: EntityInsertAdapter<GroupEventEntity>

  /**
   * Writes group_messages rows with INSERT OR REPLACE, so a message whose key clashes with a
   * stored one overwrites all six of its columns.
   */
  private val __insertAdapterOfGroupMessageEntity: EntityInsertAdapter<GroupMessageEntity>

  /**
   * Writes group_receipts rows with INSERT OR ABORT. A receipt that clashes with a stored key
   * throws instead of being ignored or replaced.
   */
  private val __insertAdapterOfGroupReceiptEntity: EntityInsertAdapter<GroupReceiptEntity>

  /**
   * Writes group_members rows with INSERT OR REPLACE. upsertMembers uses it to write a whole list
   * in one transaction.
   */
  private val __insertAdapterOfGroupMemberEntity: EntityInsertAdapter<GroupMemberEntity>

  /**
   * Writes group_requests rows with INSERT OR REPLACE. The kind column goes through the converter
   * so that getRequest and deleteRequest can match it later.
   */
  private val __insertAdapterOfGroupRequestEntity: EntityInsertAdapter<GroupRequestEntity>

  init {
    // Kotlin runs property initializers and init blocks in textual order, so __converters is
    // already set when the adapters below capture it. Moving this block above that property would
    // leave the bind functions reading an unset field.
    this.__db = __db
    this.__insertAdapterOfGroupEntity = object : EntityInsertAdapter<GroupEntity>() {
      // INSERT OR REPLACE overwrites all 26 columns of a row with a clashing key. A caller holding
      // an older copy of the entity therefore resets fields such as lastReadAt, muted, lastSyncAt
      // or picturePath that the single-column setters below change in place.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `groups` (`groupId`,`status`,`name`,`description`,`adminAddressName`,`adminEpoch`,`joinMode`,`secretHex`,`absenceEnabled`,`absenceDays`,`lifetimeEnabled`,`lifetimeDays`,`createdAt`,`picturePath`,`adminLastActiveAt`,`mySeq`,`myLastAuthoredAt`,`joinedAt`,`lastSyncAt`,`lastReadAt`,`muted`,`stateHash`,`joinViaAddressName`,`updatedAt`,`endedAt`,`endEvent`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills positions 1 to 26 in the order of the column list above. For example, an entity with
      // absenceEnabled = true and absenceDays = 7 binds 1 at position 9 and 7 at position 10.
      // lifetimeEnabled and lifetimeDays then follow at positions 11 and 12.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindText(1, entity.groupId)
        // status is stored as the text returned by fromGroupStatus. The IN list in
        // observeVisibleGroups compares against that stored text directly.
        statement.bindText(2, __converters.fromGroupStatus(entity.status))
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.description)
        statement.bindText(5, entity.adminAddressName)
        // adminEpoch is an Int widened to Long for binding. The readers narrow it back with toInt,
        // which keeps only the low 32 bits of whatever is stored.
        statement.bindLong(6, entity.adminEpoch.toLong())
        // joinMode is stored as converter text in the same way as status. Readers decode it with
        // toGroupJoinMode.
        statement.bindText(7, __converters.fromGroupJoinMode(entity.joinMode))
        statement.bindText(8, entity.secretHex)
        // Booleans are written as 1 or 0. The readers turn them back with != 0, so any nonzero
        // value stored by other means also reads as true.
        val _tmp: Int = if (entity.absenceEnabled) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.absenceDays.toLong())
        val _tmp_1: Int = if (entity.lifetimeEnabled) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindLong(12, entity.lifetimeDays.toLong())
        statement.bindLong(13, entity.createdAt)
        // Only picturePath, joinViaAddressName, endedAt and endEvent are nullable in this entity.
        // Each one is copied into a local so that the null check and the bind see the same value.
        // Null is bound as SQL NULL rather than skipped, because a skipped position would keep no
        // value at all.
        val _tmpPicturePath: String? = entity.picturePath
        if (_tmpPicturePath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPicturePath)
        }
        // The timestamps and counters from position 15 to 20 are Longs bound directly. Positions
        // 22 and 24 hold stateHash and updatedAt.
        statement.bindLong(15, entity.adminLastActiveAt)
        statement.bindLong(16, entity.mySeq)
        statement.bindLong(17, entity.myLastAuthoredAt)
        statement.bindLong(18, entity.joinedAt)
        statement.bindLong(19, entity.lastSyncAt)
        statement.bindLong(20, entity.lastReadAt)
        val _tmp_2: Int = if (entity.muted) 1 else 0
        statement.bindLong(21, _tmp_2.toLong())
        statement.bindText(22, entity.stateHash)
        val _tmpJoinViaAddressName: String? = entity.joinViaAddressName
        if (_tmpJoinViaAddressName == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpJoinViaAddressName)
        }
        statement.bindLong(24, entity.updatedAt)
        // endedAt is a Long? column. Storing NULL instead of 0 lets readers tell "not ended" apart
        // from a real value of 0, because they check isNull before calling getLong.
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpEndedAt)
        }
        val _tmpEndEvent: String? = entity.endEvent
        if (_tmpEndEvent == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpEndEvent)
        }
      }
    }
    this.__insertAdapterOfGroupEventEntity = object : EntityInsertAdapter<GroupEventEntity>() {
      // With OR ABORT, storing an event a second time under the same key throws. The first stored
      // raw bytes and receivedAt are kept. hasEvent offers a way to check for the row before
      // inserting.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `group_events` (`eventId`,`groupId`,`author`,`seq`,`timestamp`,`type`,`isState`,`raw`,`receivedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Fills nine positions in column order. type is an Int widened to Long, and isState becomes
      // 1 or 0. getStateEvents and getStreamEventsSince filter on those two values.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEventEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.author)
        statement.bindLong(4, entity.seq)
        statement.bindLong(5, entity.timestamp)
        statement.bindLong(6, entity.type.toLong())
        val _tmp: Int = if (entity.isState) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // The raw ByteArray is bound as a BLOB, and getBlob reads it back in the event readers.
        statement.bindBlob(8, entity.raw)
        statement.bindLong(9, entity.receivedAt)
      }
    }
    this.__insertAdapterOfGroupMessageEntity = object : EntityInsertAdapter<GroupMessageEntity>() {
      // OR REPLACE means writing a message whose key is already stored replaces its text,
      // timestamp and outgoing flag with the new values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_messages` (`eventId`,`groupId`,`author`,`text`,`timestamp`,`outgoing`) VALUES (?,?,?,?,?,?)"

      // Six positions in column order. outgoing is stored as 1 or 0, and observeLatestMessages
      // reads it back by the fixed index 4.
      protected override fun bind(statement: SQLiteStatement, entity: GroupMessageEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.author)
        statement.bindText(4, entity.text)
        statement.bindLong(5, entity.timestamp)
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
    this.__insertAdapterOfGroupReceiptEntity = object : EntityInsertAdapter<GroupReceiptEntity>() {
      // Two text columns only. With OR ABORT, a clashing receipt surfaces as an exception from
      // insertReceipt.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `group_receipts` (`eventId`,`member`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupReceiptEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindText(2, entity.member)
      }
    }
    this.__insertAdapterOfGroupMemberEntity = object : EntityInsertAdapter<GroupMemberEntity>() {
      // A replaced member row takes all eight values from the new entity, including hiddenByMe and
      // lastSeenAt. setMemberHidden, noteSeen and noteSeenIn otherwise change those columns in
      // place, so an upsert built from older data undoes their changes.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_members` (`groupId`,`addressName`,`displayName`,`joinedAt`,`admissionEventId`,`isAdmin`,`hiddenByMe`,`lastSeenAt`) VALUES (?,?,?,?,?,?,?,?)"

      // displayName is the only nullable member column and is bound as NULL when absent.
      // admissionEventId is non-null text.
      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.addressName)
        val _tmpDisplayName: String? = entity.displayName
        if (_tmpDisplayName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDisplayName)
        }
        statement.bindLong(4, entity.joinedAt)
        statement.bindText(5, entity.admissionEventId)
        val _tmp: Int = if (entity.isAdmin) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.hiddenByMe) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.lastSeenAt)
      }
    }
    this.__insertAdapterOfGroupRequestEntity = object : EntityInsertAdapter<GroupRequestEntity>() {
      // OR REPLACE, so one upsertRequest for a key that is already stored replaces the previous
      // request's names, member info and createdAt.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_requests` (`groupId`,`addressName`,`kind`,`displayName`,`groupName`,`memberInfo`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupRequestEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.addressName)
        // kind is encoded by fromGroupRequestKind. getRequest and deleteRequest bind their kind
        // argument through the same function, so the lookups compare like with like.
        statement.bindText(3, __converters.fromGroupRequestKind(entity.kind))
        // displayName and memberInfo are nullable and bound as NULL when missing. groupName is
        // required text.
        val _tmpDisplayName: String? = entity.displayName
        if (_tmpDisplayName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDisplayName)
        }
        statement.bindText(5, entity.groupName)
        val _tmpMemberInfo: String? = entity.memberInfo
        if (_tmpMemberInfo == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMemberInfo)
        }
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * performSuspending(__db, false, true) runs the block on a writable connection inside a
   * transaction. The adapter's insert returns no row id, so nothing is reported back to the
   * caller.
   */
  public override suspend fun upsertGroup(group: GroupEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, group)
  }

  /**
   * Returns the SQLite rowid produced by insertAndReturnId. Because the statement uses OR ABORT, a
   * key clash throws out of this call and rolls back its transaction instead of returning an id.
   */
  public override suspend fun insertEvent(event: GroupEventEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroupEventEntity.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * Returns the rowid of the row written. With OR REPLACE a clash does not throw: the clashing row
   * is replaced, and the id of the written row is returned.
   */
  public override suspend fun insertMessage(message: GroupMessageEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroupMessageEntity.insertAndReturnId(_connection, message)
    _result
  }

  /**
   * Writes a single receipt in its own transaction. A clash throws, just as it does for
   * insertEvent.
   */
  public override suspend fun insertReceipt(receipt: GroupReceiptEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupReceiptEntity.insert(_connection, receipt)
  }

  /**
   * Inserts every member of the list inside one transaction, so the whole list is written together
   * or not at all. An empty list writes nothing. Rows whose keys clash are replaced one by one as
   * the list is walked.
   */
  public override suspend fun upsertMembers(members: List<GroupMemberEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, members)
  }

  /**
   * Upserts one request in its own writable transaction through the OR REPLACE adapter.
   */
  public override suspend fun upsertRequest(request: GroupRequestEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupRequestEntity.insert(_connection, request)
  }

  /**
   * Runs GroupDao's own body for wipeAll inside one transaction through
   * performInTransactionSuspending. Everything that body does commits together, or rolls back
   * together if it throws partway through.
   */
  public override suspend fun wipeAll(): Unit {
    return performInTransactionSuspending(__db) {
      super@GroupDao_Impl.wipeAll()
    }
  }

  /**
   * Reads one group on a read-only connection without a transaction (true, false). Because the
   * query is SELECT *, each column index is looked up by name once before reading. step() is
   * called only once, so the first matching row becomes the result and no match yields null.
   */
  public override suspend fun getGroup(groupId: String): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // getColumnIndexOrThrow throws if a named column is missing from the result. A renamed
        // column therefore fails loudly here instead of reading the wrong position.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAdminAddressName: Int = getColumnIndexOrThrow(_stmt, "adminAddressName")
        val _columnIndexOfAdminEpoch: Int = getColumnIndexOrThrow(_stmt, "adminEpoch")
        val _columnIndexOfJoinMode: Int = getColumnIndexOrThrow(_stmt, "joinMode")
        val _columnIndexOfSecretHex: Int = getColumnIndexOrThrow(_stmt, "secretHex")
        val _columnIndexOfAbsenceEnabled: Int = getColumnIndexOrThrow(_stmt, "absenceEnabled")
        val _columnIndexOfAbsenceDays: Int = getColumnIndexOrThrow(_stmt, "absenceDays")
        val _columnIndexOfLifetimeEnabled: Int = getColumnIndexOrThrow(_stmt, "lifetimeEnabled")
        val _columnIndexOfLifetimeDays: Int = getColumnIndexOrThrow(_stmt, "lifetimeDays")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPicturePath: Int = getColumnIndexOrThrow(_stmt, "picturePath")
        val _columnIndexOfAdminLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "adminLastActiveAt")
        val _columnIndexOfMySeq: Int = getColumnIndexOrThrow(_stmt, "mySeq")
        val _columnIndexOfMyLastAuthoredAt: Int = getColumnIndexOrThrow(_stmt, "myLastAuthoredAt")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfStateHash: Int = getColumnIndexOrThrow(_stmt, "stateHash")
        val _columnIndexOfJoinViaAddressName: Int = getColumnIndexOrThrow(_stmt, "joinViaAddressName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEndEvent: Int = getColumnIndexOrThrow(_stmt, "endEvent")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpStatus: GroupStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // Decodes the stored status text through the shared converter. What happens with text
          // the converter does not recognise depends on Converters, not on this method.
          _tmpStatus = __converters.toGroupStatus(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAdminAddressName: String
          _tmpAdminAddressName = _stmt.getText(_columnIndexOfAdminAddressName)
          val _tmpAdminEpoch: Int
          // Stored as a 64-bit integer and narrowed to Int with toInt. A value outside the Int
          // range would wrap.
          _tmpAdminEpoch = _stmt.getLong(_columnIndexOfAdminEpoch).toInt()
          val _tmpJoinMode: GroupJoinMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfJoinMode)
          _tmpJoinMode = __converters.toGroupJoinMode(_tmp_1)
          val _tmpSecretHex: String
          _tmpSecretHex = _stmt.getText(_columnIndexOfSecretHex)
          val _tmpAbsenceEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAbsenceEnabled).toInt()
          // A stored 0 reads as false and any other integer reads as true. lifetimeEnabled and
          // muted below are decoded the same way.
          _tmpAbsenceEnabled = _tmp_2 != 0
          val _tmpAbsenceDays: Int
          _tmpAbsenceDays = _stmt.getLong(_columnIndexOfAbsenceDays).toInt()
          val _tmpLifetimeEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLifetimeEnabled).toInt()
          _tmpLifetimeEnabled = _tmp_3 != 0
          val _tmpLifetimeDays: Int
          _tmpLifetimeDays = _stmt.getLong(_columnIndexOfLifetimeDays).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Nullable columns are tested with isNull before reading, so a NULL stays null. Non-null
          // columns are read directly without this check.
          val _tmpPicturePath: String?
          if (_stmt.isNull(_columnIndexOfPicturePath)) {
            _tmpPicturePath = null
          } else {
            _tmpPicturePath = _stmt.getText(_columnIndexOfPicturePath)
          }
          val _tmpAdminLastActiveAt: Long
          _tmpAdminLastActiveAt = _stmt.getLong(_columnIndexOfAdminLastActiveAt)
          val _tmpMySeq: Long
          _tmpMySeq = _stmt.getLong(_columnIndexOfMySeq)
          val _tmpMyLastAuthoredAt: Long
          _tmpMyLastAuthoredAt = _stmt.getLong(_columnIndexOfMyLastAuthoredAt)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpLastSyncAt: Long
          _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpMuted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_4 != 0
          val _tmpStateHash: String
          _tmpStateHash = _stmt.getText(_columnIndexOfStateHash)
          val _tmpJoinViaAddressName: String?
          if (_stmt.isNull(_columnIndexOfJoinViaAddressName)) {
            _tmpJoinViaAddressName = null
          } else {
            _tmpJoinViaAddressName = _stmt.getText(_columnIndexOfJoinViaAddressName)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpEndEvent: String?
          if (_stmt.isNull(_columnIndexOfEndEvent)) {
            _tmpEndEvent = null
          } else {
            _tmpEndEvent = _stmt.getText(_columnIndexOfEndEvent)
          }
          // The arguments are positional and follow the order of GroupEntity's constructor. The
          // same sequence is repeated in observeGroup, getAllGroups and observeVisibleGroups, so a
          // new column must be added in all four readers and in the insert adapter.
          _result = GroupEntity(_tmpGroupId,_tmpStatus,_tmpName,_tmpDescription,_tmpAdminAddressName,_tmpAdminEpoch,_tmpJoinMode,_tmpSecretHex,_tmpAbsenceEnabled,_tmpAbsenceDays,_tmpLifetimeEnabled,_tmpLifetimeDays,_tmpCreatedAt,_tmpPicturePath,_tmpAdminLastActiveAt,_tmpMySeq,_tmpMyLastAuthoredAt,_tmpJoinedAt,_tmpLastSyncAt,_tmpLastReadAt,_tmpMuted,_tmpStateHash,_tmpJoinViaAddressName,_tmpUpdatedAt,_tmpEndedAt,_tmpEndEvent)
        } else {
          _result = null
        }
        _result
      } finally {
        // Runs even when a read or a converter throws, so the prepared statement is always
        // released before the exception leaves the lambda.
        _stmt.close()
      }
    }
  }

  /**
   * Maps rows the same way as getGroup, but createFlow re-runs the query whenever the groups table
   * changes, not just this one row. The flow emits null while the group is absent and a fresh
   * entity after each change; the false argument means the query runs without a transaction.
   */
  public override fun observeGroup(groupId: String): Flow<GroupEntity?> {
    val _sql: String = "SELECT * FROM groups WHERE groupId = ?"
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAdminAddressName: Int = getColumnIndexOrThrow(_stmt, "adminAddressName")
        val _columnIndexOfAdminEpoch: Int = getColumnIndexOrThrow(_stmt, "adminEpoch")
        val _columnIndexOfJoinMode: Int = getColumnIndexOrThrow(_stmt, "joinMode")
        val _columnIndexOfSecretHex: Int = getColumnIndexOrThrow(_stmt, "secretHex")
        val _columnIndexOfAbsenceEnabled: Int = getColumnIndexOrThrow(_stmt, "absenceEnabled")
        val _columnIndexOfAbsenceDays: Int = getColumnIndexOrThrow(_stmt, "absenceDays")
        val _columnIndexOfLifetimeEnabled: Int = getColumnIndexOrThrow(_stmt, "lifetimeEnabled")
        val _columnIndexOfLifetimeDays: Int = getColumnIndexOrThrow(_stmt, "lifetimeDays")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPicturePath: Int = getColumnIndexOrThrow(_stmt, "picturePath")
        val _columnIndexOfAdminLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "adminLastActiveAt")
        val _columnIndexOfMySeq: Int = getColumnIndexOrThrow(_stmt, "mySeq")
        val _columnIndexOfMyLastAuthoredAt: Int = getColumnIndexOrThrow(_stmt, "myLastAuthoredAt")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfStateHash: Int = getColumnIndexOrThrow(_stmt, "stateHash")
        val _columnIndexOfJoinViaAddressName: Int = getColumnIndexOrThrow(_stmt, "joinViaAddressName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEndEvent: Int = getColumnIndexOrThrow(_stmt, "endEvent")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpStatus: GroupStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toGroupStatus(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAdminAddressName: String
          _tmpAdminAddressName = _stmt.getText(_columnIndexOfAdminAddressName)
          val _tmpAdminEpoch: Int
          _tmpAdminEpoch = _stmt.getLong(_columnIndexOfAdminEpoch).toInt()
          val _tmpJoinMode: GroupJoinMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfJoinMode)
          _tmpJoinMode = __converters.toGroupJoinMode(_tmp_1)
          val _tmpSecretHex: String
          _tmpSecretHex = _stmt.getText(_columnIndexOfSecretHex)
          val _tmpAbsenceEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAbsenceEnabled).toInt()
          _tmpAbsenceEnabled = _tmp_2 != 0
          val _tmpAbsenceDays: Int
          _tmpAbsenceDays = _stmt.getLong(_columnIndexOfAbsenceDays).toInt()
          val _tmpLifetimeEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLifetimeEnabled).toInt()
          _tmpLifetimeEnabled = _tmp_3 != 0
          val _tmpLifetimeDays: Int
          _tmpLifetimeDays = _stmt.getLong(_columnIndexOfLifetimeDays).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPicturePath: String?
          if (_stmt.isNull(_columnIndexOfPicturePath)) {
            _tmpPicturePath = null
          } else {
            _tmpPicturePath = _stmt.getText(_columnIndexOfPicturePath)
          }
          val _tmpAdminLastActiveAt: Long
          _tmpAdminLastActiveAt = _stmt.getLong(_columnIndexOfAdminLastActiveAt)
          val _tmpMySeq: Long
          _tmpMySeq = _stmt.getLong(_columnIndexOfMySeq)
          val _tmpMyLastAuthoredAt: Long
          _tmpMyLastAuthoredAt = _stmt.getLong(_columnIndexOfMyLastAuthoredAt)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpLastSyncAt: Long
          _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpMuted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_4 != 0
          val _tmpStateHash: String
          _tmpStateHash = _stmt.getText(_columnIndexOfStateHash)
          val _tmpJoinViaAddressName: String?
          if (_stmt.isNull(_columnIndexOfJoinViaAddressName)) {
            _tmpJoinViaAddressName = null
          } else {
            _tmpJoinViaAddressName = _stmt.getText(_columnIndexOfJoinViaAddressName)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpEndEvent: String?
          if (_stmt.isNull(_columnIndexOfEndEvent)) {
            _tmpEndEvent = null
          } else {
            _tmpEndEvent = _stmt.getText(_columnIndexOfEndEvent)
          }
          _result = GroupEntity(_tmpGroupId,_tmpStatus,_tmpName,_tmpDescription,_tmpAdminAddressName,_tmpAdminEpoch,_tmpJoinMode,_tmpSecretHex,_tmpAbsenceEnabled,_tmpAbsenceDays,_tmpLifetimeEnabled,_tmpLifetimeDays,_tmpCreatedAt,_tmpPicturePath,_tmpAdminLastActiveAt,_tmpMySeq,_tmpMyLastAuthoredAt,_tmpJoinedAt,_tmpLastSyncAt,_tmpLastReadAt,_tmpMuted,_tmpStateHash,_tmpJoinViaAddressName,_tmpUpdatedAt,_tmpEndedAt,_tmpEndEvent)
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
   * Returns every row of groups in whatever order SQLite yields, because the query has no ORDER
   * BY. An empty table gives an empty list.
   */
  public override suspend fun getAllGroups(): List<GroupEntity> {
    val _sql: String = "SELECT * FROM groups"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAdminAddressName: Int = getColumnIndexOrThrow(_stmt, "adminAddressName")
        val _columnIndexOfAdminEpoch: Int = getColumnIndexOrThrow(_stmt, "adminEpoch")
        val _columnIndexOfJoinMode: Int = getColumnIndexOrThrow(_stmt, "joinMode")
        val _columnIndexOfSecretHex: Int = getColumnIndexOrThrow(_stmt, "secretHex")
        val _columnIndexOfAbsenceEnabled: Int = getColumnIndexOrThrow(_stmt, "absenceEnabled")
        val _columnIndexOfAbsenceDays: Int = getColumnIndexOrThrow(_stmt, "absenceDays")
        val _columnIndexOfLifetimeEnabled: Int = getColumnIndexOrThrow(_stmt, "lifetimeEnabled")
        val _columnIndexOfLifetimeDays: Int = getColumnIndexOrThrow(_stmt, "lifetimeDays")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPicturePath: Int = getColumnIndexOrThrow(_stmt, "picturePath")
        val _columnIndexOfAdminLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "adminLastActiveAt")
        val _columnIndexOfMySeq: Int = getColumnIndexOrThrow(_stmt, "mySeq")
        val _columnIndexOfMyLastAuthoredAt: Int = getColumnIndexOrThrow(_stmt, "myLastAuthoredAt")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfStateHash: Int = getColumnIndexOrThrow(_stmt, "stateHash")
        val _columnIndexOfJoinViaAddressName: Int = getColumnIndexOrThrow(_stmt, "joinViaAddressName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEndEvent: Int = getColumnIndexOrThrow(_stmt, "endEvent")
        val _result: MutableList<GroupEntity> = mutableListOf()
        // Each step() moves to the next row until none remain. Column indexes found above are
        // reused for every row.
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpStatus: GroupStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toGroupStatus(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAdminAddressName: String
          _tmpAdminAddressName = _stmt.getText(_columnIndexOfAdminAddressName)
          val _tmpAdminEpoch: Int
          _tmpAdminEpoch = _stmt.getLong(_columnIndexOfAdminEpoch).toInt()
          val _tmpJoinMode: GroupJoinMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfJoinMode)
          _tmpJoinMode = __converters.toGroupJoinMode(_tmp_1)
          val _tmpSecretHex: String
          _tmpSecretHex = _stmt.getText(_columnIndexOfSecretHex)
          val _tmpAbsenceEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAbsenceEnabled).toInt()
          _tmpAbsenceEnabled = _tmp_2 != 0
          val _tmpAbsenceDays: Int
          _tmpAbsenceDays = _stmt.getLong(_columnIndexOfAbsenceDays).toInt()
          val _tmpLifetimeEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLifetimeEnabled).toInt()
          _tmpLifetimeEnabled = _tmp_3 != 0
          val _tmpLifetimeDays: Int
          _tmpLifetimeDays = _stmt.getLong(_columnIndexOfLifetimeDays).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPicturePath: String?
          if (_stmt.isNull(_columnIndexOfPicturePath)) {
            _tmpPicturePath = null
          } else {
            _tmpPicturePath = _stmt.getText(_columnIndexOfPicturePath)
          }
          val _tmpAdminLastActiveAt: Long
          _tmpAdminLastActiveAt = _stmt.getLong(_columnIndexOfAdminLastActiveAt)
          val _tmpMySeq: Long
          _tmpMySeq = _stmt.getLong(_columnIndexOfMySeq)
          val _tmpMyLastAuthoredAt: Long
          _tmpMyLastAuthoredAt = _stmt.getLong(_columnIndexOfMyLastAuthoredAt)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpLastSyncAt: Long
          _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpMuted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_4 != 0
          val _tmpStateHash: String
          _tmpStateHash = _stmt.getText(_columnIndexOfStateHash)
          val _tmpJoinViaAddressName: String?
          if (_stmt.isNull(_columnIndexOfJoinViaAddressName)) {
            _tmpJoinViaAddressName = null
          } else {
            _tmpJoinViaAddressName = _stmt.getText(_columnIndexOfJoinViaAddressName)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpEndEvent: String?
          if (_stmt.isNull(_columnIndexOfEndEvent)) {
            _tmpEndEvent = null
          } else {
            _tmpEndEvent = _stmt.getText(_columnIndexOfEndEvent)
          }
          _item = GroupEntity(_tmpGroupId,_tmpStatus,_tmpName,_tmpDescription,_tmpAdminAddressName,_tmpAdminEpoch,_tmpJoinMode,_tmpSecretHex,_tmpAbsenceEnabled,_tmpAbsenceDays,_tmpLifetimeEnabled,_tmpLifetimeDays,_tmpCreatedAt,_tmpPicturePath,_tmpAdminLastActiveAt,_tmpMySeq,_tmpMyLastAuthoredAt,_tmpJoinedAt,_tmpLastSyncAt,_tmpLastReadAt,_tmpMuted,_tmpStateHash,_tmpJoinViaAddressName,_tmpUpdatedAt,_tmpEndedAt,_tmpEndEvent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only rows whose stored status text is exactly one of the five literals. Rows with any
   * other status, including text the converter writes for statuses not listed, are left out. The
   * flow watches the groups table, so any group change re-runs the filter.
   */
  public override fun observeVisibleGroups(): Flow<List<GroupEntity>> {
    val _sql: String =
        "SELECT * FROM groups WHERE status IN ('JOINING', 'AWAITING_APPROVAL', 'ACTIVE', 'KICKED', 'REMOVED_INACTIVE')"
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAdminAddressName: Int = getColumnIndexOrThrow(_stmt, "adminAddressName")
        val _columnIndexOfAdminEpoch: Int = getColumnIndexOrThrow(_stmt, "adminEpoch")
        val _columnIndexOfJoinMode: Int = getColumnIndexOrThrow(_stmt, "joinMode")
        val _columnIndexOfSecretHex: Int = getColumnIndexOrThrow(_stmt, "secretHex")
        val _columnIndexOfAbsenceEnabled: Int = getColumnIndexOrThrow(_stmt, "absenceEnabled")
        val _columnIndexOfAbsenceDays: Int = getColumnIndexOrThrow(_stmt, "absenceDays")
        val _columnIndexOfLifetimeEnabled: Int = getColumnIndexOrThrow(_stmt, "lifetimeEnabled")
        val _columnIndexOfLifetimeDays: Int = getColumnIndexOrThrow(_stmt, "lifetimeDays")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPicturePath: Int = getColumnIndexOrThrow(_stmt, "picturePath")
        val _columnIndexOfAdminLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "adminLastActiveAt")
        val _columnIndexOfMySeq: Int = getColumnIndexOrThrow(_stmt, "mySeq")
        val _columnIndexOfMyLastAuthoredAt: Int = getColumnIndexOrThrow(_stmt, "myLastAuthoredAt")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfStateHash: Int = getColumnIndexOrThrow(_stmt, "stateHash")
        val _columnIndexOfJoinViaAddressName: Int = getColumnIndexOrThrow(_stmt, "joinViaAddressName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfEndEvent: Int = getColumnIndexOrThrow(_stmt, "endEvent")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpStatus: GroupStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toGroupStatus(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAdminAddressName: String
          _tmpAdminAddressName = _stmt.getText(_columnIndexOfAdminAddressName)
          val _tmpAdminEpoch: Int
          _tmpAdminEpoch = _stmt.getLong(_columnIndexOfAdminEpoch).toInt()
          val _tmpJoinMode: GroupJoinMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfJoinMode)
          _tmpJoinMode = __converters.toGroupJoinMode(_tmp_1)
          val _tmpSecretHex: String
          _tmpSecretHex = _stmt.getText(_columnIndexOfSecretHex)
          val _tmpAbsenceEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAbsenceEnabled).toInt()
          _tmpAbsenceEnabled = _tmp_2 != 0
          val _tmpAbsenceDays: Int
          _tmpAbsenceDays = _stmt.getLong(_columnIndexOfAbsenceDays).toInt()
          val _tmpLifetimeEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLifetimeEnabled).toInt()
          _tmpLifetimeEnabled = _tmp_3 != 0
          val _tmpLifetimeDays: Int
          _tmpLifetimeDays = _stmt.getLong(_columnIndexOfLifetimeDays).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPicturePath: String?
          if (_stmt.isNull(_columnIndexOfPicturePath)) {
            _tmpPicturePath = null
          } else {
            _tmpPicturePath = _stmt.getText(_columnIndexOfPicturePath)
          }
          val _tmpAdminLastActiveAt: Long
          _tmpAdminLastActiveAt = _stmt.getLong(_columnIndexOfAdminLastActiveAt)
          val _tmpMySeq: Long
          _tmpMySeq = _stmt.getLong(_columnIndexOfMySeq)
          val _tmpMyLastAuthoredAt: Long
          _tmpMyLastAuthoredAt = _stmt.getLong(_columnIndexOfMyLastAuthoredAt)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpLastSyncAt: Long
          _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpMuted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_4 != 0
          val _tmpStateHash: String
          _tmpStateHash = _stmt.getText(_columnIndexOfStateHash)
          val _tmpJoinViaAddressName: String?
          if (_stmt.isNull(_columnIndexOfJoinViaAddressName)) {
            _tmpJoinViaAddressName = null
          } else {
            _tmpJoinViaAddressName = _stmt.getText(_columnIndexOfJoinViaAddressName)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpEndEvent: String?
          if (_stmt.isNull(_columnIndexOfEndEvent)) {
            _tmpEndEvent = null
          } else {
            _tmpEndEvent = _stmt.getText(_columnIndexOfEndEvent)
          }
          _item = GroupEntity(_tmpGroupId,_tmpStatus,_tmpName,_tmpDescription,_tmpAdminAddressName,_tmpAdminEpoch,_tmpJoinMode,_tmpSecretHex,_tmpAbsenceEnabled,_tmpAbsenceDays,_tmpLifetimeEnabled,_tmpLifetimeDays,_tmpCreatedAt,_tmpPicturePath,_tmpAdminLastActiveAt,_tmpMySeq,_tmpMyLastAuthoredAt,_tmpJoinedAt,_tmpLastSyncAt,_tmpLastReadAt,_tmpMuted,_tmpStateHash,_tmpJoinViaAddressName,_tmpUpdatedAt,_tmpEndedAt,_tmpEndEvent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so the result is the number of events with this
   * eventId and 0 when there are none. The else branch only applies if step() unexpectedly finds
   * no row.
   */
  public override suspend fun hasEvent(eventId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM group_events WHERE eventId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0 because the result has one unnamed column. It is
          // narrowed from Long to Int.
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
   * Returns only events stored with isState = true, since the adapter binds that flag as 1. No
   * ORDER BY is given, so the order of the list is unspecified.
   */
  public override suspend fun getStateEvents(groupId: String): List<GroupEventEntity> {
    val _sql: String = "SELECT * FROM group_events WHERE groupId = ? AND isState = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsState: Int = getColumnIndexOrThrow(_stmt, "isState")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _result: MutableList<GroupEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEventEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpIsState: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsState).toInt()
          _tmpIsState = _tmp != 0
          val _tmpRaw: ByteArray
          // raw is read as a BLOB with no null check, matching the non-null ByteArray that the
          // adapter binds.
          _tmpRaw = _stmt.getBlob(_columnIndexOfRaw)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          _item = GroupEventEntity(_tmpEventId,_tmpGroupId,_tmpAuthor,_tmpSeq,_tmpTimestamp,_tmpType,_tmpIsState,_tmpRaw,_tmpReceivedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns stream events (isState = 0) of one group with timestamp >= since. The bound is
   * inclusive, while purgeStreamEvents deletes strictly below its cutoff. For example, with both
   * at 1000, an event at 1000 survives the purge and is returned here, while one at 999 is deleted
   * and would not be returned.
   */
  public override suspend fun getStreamEventsSince(groupId: String, since: Long):
      List<GroupEventEntity> {
    val _sql: String = "SELECT * FROM group_events WHERE groupId = ? AND isState = 0 AND timestamp >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // Binding follows placeholder order: groupId at 1, since at 2. Reordering the WHERE clause
        // means moving these indexes too.
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsState: Int = getColumnIndexOrThrow(_stmt, "isState")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _result: MutableList<GroupEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEventEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpIsState: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsState).toInt()
          _tmpIsState = _tmp != 0
          val _tmpRaw: ByteArray
          _tmpRaw = _stmt.getBlob(_columnIndexOfRaw)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          _item = GroupEventEntity(_tmpEventId,_tmpGroupId,_tmpAuthor,_tmpSeq,_tmpTimestamp,_tmpType,_tmpIsState,_tmpRaw,_tmpReceivedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one author and seq pair per stored stream event of the group, without grouping or
   * ordering. An author with several events appears several times.
   */
  public override suspend fun getStreamSeqs(groupId: String): List<GroupAuthorSeq> {
    val _sql: String = "SELECT author, seq FROM group_events WHERE groupId = ? AND isState = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // Fixed indexes replace name lookup because the query lists its two columns explicitly.
        // Reordering the SELECT list means changing these numbers.
        val _columnIndexOfAuthor: Int = 0
        val _columnIndexOfSeq: Int = 1
        val _result: MutableList<GroupAuthorSeq> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupAuthorSeq
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _item = GroupAuthorSeq(_tmpAuthor,_tmpSeq)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * MAX over zero rows still returns one row holding NULL, so the method returns null when this
   * author has no stream events in the group. This keeps "none stored" distinct from a real
   * maximum of 0. State events are excluded by isState = 0.
   */
  public override suspend fun maxSeqOf(groupId: String, author: String): Long? {
    val _sql: String = "SELECT MAX(seq) FROM group_events WHERE groupId = ? AND author = ? AND isState = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, author)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Unlike maxSeqOf there is no isState filter, so the latest timestamp counts state and stream
   * events alike. null again means the author has no events in this group.
   */
  public override suspend fun lastEventAt(groupId: String, author: String): Long? {
    val _sql: String = "SELECT MAX(timestamp) FROM group_events WHERE groupId = ? AND author = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, author)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Messages come in ascending timestamp order. Messages with equal timestamps have no defined
   * order between them. The flow re-runs on any change to group_messages, including changes in
   * other groups.
   */
  public override fun observeMessages(groupId: String): Flow<List<GroupMessageEntity>> {
    val _sql: String = "SELECT * FROM group_messages WHERE groupId = ? ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          _item = GroupMessageEntity(_tmpEventId,_tmpGroupId,_tmpAuthor,_tmpText,_tmpTimestamp,_tmpOutgoing)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The inner query finds each group's highest message timestamp, and the join keeps the messages
   * at that timestamp. For example, messages at 5 and 9 in one group yield only the one at 9, but
   * two messages both at 9 yield two rows for that group. Groups without messages are absent.
   */
  public override fun observeLatestMessages(): Flow<List<GroupLatestMessage>> {
    val _sql: String =
        "SELECT m.groupId, m.author, m.text, m.timestamp, m.outgoing FROM group_messages m JOIN (SELECT groupId, MAX(timestamp) AS ts FROM group_messages GROUP BY groupId) l ON m.groupId = l.groupId AND m.timestamp = l.ts"
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query names its five columns explicitly, so fixed positions 0 to 4 stand in for name
        // lookups and must follow the SELECT list.
        val _columnIndexOfGroupId: Int = 0
        val _columnIndexOfAuthor: Int = 1
        val _columnIndexOfText: Int = 2
        val _columnIndexOfTimestamp: Int = 3
        val _columnIndexOfOutgoing: Int = 4
        val _result: MutableList<GroupLatestMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupLatestMessage
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          _item = GroupLatestMessage(_tmpGroupId,_tmpAuthor,_tmpText,_tmpTimestamp,_tmpOutgoing)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts receipts per message of one group by joining on eventId. For example, message e1 with
   * receipts from members a and b yields (e1, 2). Messages with no receipts are missing from the
   * list rather than given 0. The flow watches both joined tables.
   */
  public override fun observeReceiptCounts(groupId: String): Flow<List<GroupReceiptCount>> {
    val _sql: String =
        "SELECT r.eventId AS eventId, COUNT(*) AS count FROM group_receipts r JOIN group_messages m ON m.eventId = r.eventId WHERE m.groupId = ? GROUP BY r.eventId"
    return createFlow(__db, false, arrayOf("group_receipts", "group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfEventId: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<GroupReceiptCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupReceiptCount
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpCount: Int
          // COUNT is at least 1 for every returned group, because only eventIds that have receipts
          // form a group. It is narrowed to Int.
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = GroupReceiptCount(_tmpEventId,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every member row of every group, with no filter or order. Each row is decoded with the
   * same mapping used by getMembers, observeMembers, observeAllMembers and getMemberships.
   */
  public override suspend fun getAllMembers(): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfAdmissionEventId: Int = getColumnIndexOrThrow(_stmt, "admissionEventId")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _columnIndexOfHiddenByMe: Int = getColumnIndexOrThrow(_stmt, "hiddenByMe")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpAdmissionEventId: String
          _tmpAdmissionEventId = _stmt.getText(_columnIndexOfAdmissionEventId)
          val _tmpIsAdmin: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          // isAdmin and hiddenByMe below are decoded from 1 or 0, with any nonzero value read as
          // true.
          _tmpIsAdmin = _tmp != 0
          val _tmpHiddenByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHiddenByMe).toInt()
          _tmpHiddenByMe = _tmp_1 != 0
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          // Arguments are positional in GroupMemberEntity's constructor order, the same order the
          // member adapter binds.
          _item = GroupMemberEntity(_tmpGroupId,_tmpAddressName,_tmpDisplayName,_tmpJoinedAt,_tmpAdmissionEventId,_tmpIsAdmin,_tmpHiddenByMe,_tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads all messages across groups without ordering. observeMessages is the per-group,
   * time-ordered variant.
   */
  public override suspend fun getAllMessages(): List<GroupMessageEntity> {
    val _sql: String = "SELECT * FROM group_messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          _item = GroupMessageEntity(_tmpEventId,_tmpGroupId,_tmpAuthor,_tmpText,_tmpTimestamp,_tmpOutgoing)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every receipt, including receipts whose eventId matches no stored message. getReceipts
   * drops those through its join.
   */
  public override suspend fun getAllReceipts(): List<GroupReceiptEntity> {
    val _sql: String = "SELECT * FROM group_receipts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfMember: Int = getColumnIndexOrThrow(_stmt, "member")
        val _result: MutableList<GroupReceiptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupReceiptEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpMember: String
          _tmpMember = _stmt.getText(_columnIndexOfMember)
          _item = GroupReceiptEntity(_tmpEventId,_tmpMember)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every stored request of every kind. kind is decoded through the converter before the
   * entity is built.
   */
  public override suspend fun getAllRequests(): List<GroupRequestEntity> {
    val _sql: String = "SELECT * FROM group_requests"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfMemberInfo: Int = getColumnIndexOrThrow(_stmt, "memberInfo")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GroupRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupRequestEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpKind: GroupRequestKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          // Decodes kind with the same converter that encoded it in the request adapter.
          _tmpKind = __converters.toGroupRequestKind(_tmp)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpMemberInfo: String?
          if (_stmt.isNull(_columnIndexOfMemberInfo)) {
            _tmpMemberInfo = null
          } else {
            _tmpMemberInfo = _stmt.getText(_columnIndexOfMemberInfo)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = GroupRequestEntity(_tmpGroupId,_tmpAddressName,_tmpKind,_tmpDisplayName,_tmpGroupName,_tmpMemberInfo,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds the row counts of four tables into one number. For example, 2 groups, 5 members, 10
   * messages and 3 receipts give 20. Only these four tables re-run the flow: changes to
   * group_events or group_requests do not. An update that leaves every count unchanged re-runs the
   * query but produces the same value.
   */
  public override fun observeChanges(): Flow<Int> {
    val _sql: String =
        "SELECT (SELECT COUNT(*) FROM groups) + (SELECT COUNT(*) FROM group_members) + (SELECT COUNT(*) FROM group_messages) + (SELECT COUNT(*) FROM group_receipts)"
    return createFlow(__db, false, arrayOf("groups", "group_members", "group_messages",
        "group_receipts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The single column is the sum of the four counts, read as a Long and narrowed to Int.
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
   * Returns receipts whose eventId belongs to a message of this group. Receipts whose message row
   * is missing are left out, because the join needs a matching message.
   */
  public override suspend fun getReceipts(groupId: String): List<GroupReceiptEntity> {
    val _sql: String =
        "SELECT r.* FROM group_receipts r JOIN group_messages m ON m.eventId = r.eventId WHERE m.groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfMember: Int = getColumnIndexOrThrow(_stmt, "member")
        val _result: MutableList<GroupReceiptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupReceiptEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpMember: String
          _tmpMember = _stmt.getText(_columnIndexOfMember)
          _item = GroupReceiptEntity(_tmpEventId,_tmpMember)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of one group's members. A group with no member rows gives an empty list.
   */
  public override suspend fun getMembers(groupId: String): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfAdmissionEventId: Int = getColumnIndexOrThrow(_stmt, "admissionEventId")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _columnIndexOfHiddenByMe: Int = getColumnIndexOrThrow(_stmt, "hiddenByMe")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpAdmissionEventId: String
          _tmpAdmissionEventId = _stmt.getText(_columnIndexOfAdmissionEventId)
          val _tmpIsAdmin: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          _tmpIsAdmin = _tmp != 0
          val _tmpHiddenByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHiddenByMe).toInt()
          _tmpHiddenByMe = _tmp_1 != 0
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          _item = GroupMemberEntity(_tmpGroupId,_tmpAddressName,_tmpDisplayName,_tmpJoinedAt,_tmpAdmissionEventId,_tmpIsAdmin,_tmpHiddenByMe,_tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getMembers. The flow re-runs on any write to group_members, including rows of
   * other groups, and emits the full list for this group each time.
   */
  public override fun observeMembers(groupId: String): Flow<List<GroupMemberEntity>> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId = ?"
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfAdmissionEventId: Int = getColumnIndexOrThrow(_stmt, "admissionEventId")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _columnIndexOfHiddenByMe: Int = getColumnIndexOrThrow(_stmt, "hiddenByMe")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpAdmissionEventId: String
          _tmpAdmissionEventId = _stmt.getText(_columnIndexOfAdmissionEventId)
          val _tmpIsAdmin: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          _tmpIsAdmin = _tmp != 0
          val _tmpHiddenByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHiddenByMe).toInt()
          _tmpHiddenByMe = _tmp_1 != 0
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          _item = GroupMemberEntity(_tmpGroupId,_tmpAddressName,_tmpDisplayName,_tmpJoinedAt,_tmpAdmissionEventId,_tmpIsAdmin,_tmpHiddenByMe,_tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every member of every group and re-queries after each change to group_members.
   */
  public override fun observeAllMembers(): Flow<List<GroupMemberEntity>> {
    val _sql: String = "SELECT * FROM group_members"
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfAdmissionEventId: Int = getColumnIndexOrThrow(_stmt, "admissionEventId")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _columnIndexOfHiddenByMe: Int = getColumnIndexOrThrow(_stmt, "hiddenByMe")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpAdmissionEventId: String
          _tmpAdmissionEventId = _stmt.getText(_columnIndexOfAdmissionEventId)
          val _tmpIsAdmin: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          _tmpIsAdmin = _tmp != 0
          val _tmpHiddenByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHiddenByMe).toInt()
          _tmpHiddenByMe = _tmp_1 != 0
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          _item = GroupMemberEntity(_tmpGroupId,_tmpAddressName,_tmpDisplayName,_tmpJoinedAt,_tmpAdmissionEventId,_tmpIsAdmin,_tmpHiddenByMe,_tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the member rows for one address across all groups, which gives one entry per group the
   * address belongs to.
   */
  public override suspend fun getMemberships(addressName: String): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members WHERE addressName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, addressName)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfAdmissionEventId: Int = getColumnIndexOrThrow(_stmt, "admissionEventId")
        val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
        val _columnIndexOfHiddenByMe: Int = getColumnIndexOrThrow(_stmt, "hiddenByMe")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpAdmissionEventId: String
          _tmpAdmissionEventId = _stmt.getText(_columnIndexOfAdmissionEventId)
          val _tmpIsAdmin: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
          _tmpIsAdmin = _tmp != 0
          val _tmpHiddenByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHiddenByMe).toInt()
          _tmpHiddenByMe = _tmp_1 != 0
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          _item = GroupMemberEntity(_tmpGroupId,_tmpAddressName,_tmpDisplayName,_tmpJoinedAt,_tmpAdmissionEventId,_tmpIsAdmin,_tmpHiddenByMe,_tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all requests and re-runs on any write to group_requests. upsertRequest, deleteRequest
   * and deleteRequests all trigger it.
   */
  public override fun observeRequests(): Flow<List<GroupRequestEntity>> {
    val _sql: String = "SELECT * FROM group_requests"
    return createFlow(__db, false, arrayOf("group_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfMemberInfo: Int = getColumnIndexOrThrow(_stmt, "memberInfo")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GroupRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupRequestEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpKind: GroupRequestKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toGroupRequestKind(_tmp)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpMemberInfo: String?
          if (_stmt.isNull(_columnIndexOfMemberInfo)) {
            _tmpMemberInfo = null
          } else {
            _tmpMemberInfo = _stmt.getText(_columnIndexOfMemberInfo)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = GroupRequestEntity(_tmpGroupId,_tmpAddressName,_tmpKind,_tmpDisplayName,_tmpGroupName,_tmpMemberInfo,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one request by group, address and kind. Only the first row is read, and no match
   * returns null.
   */
  public override suspend fun getRequest(
    groupId: String,
    addressName: String,
    kind: GroupRequestKind,
  ): GroupRequestEntity? {
    val _sql: String =
        "SELECT * FROM group_requests WHERE groupId = ? AND addressName = ? AND kind = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, addressName)
        _argIndex = 3
        // kind is encoded through fromGroupRequestKind, so it matches the text the request adapter
        // stored.
        _stmt.bindText(_argIndex, __converters.fromGroupRequestKind(kind))
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfMemberInfo: Int = getColumnIndexOrThrow(_stmt, "memberInfo")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GroupRequestEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpKind: GroupRequestKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __converters.toGroupRequestKind(_tmp)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpMemberInfo: String?
          if (_stmt.isNull(_columnIndexOfMemberInfo)) {
            _tmpMemberInfo = null
          } else {
            _tmpMemberInfo = _stmt.getText(_columnIndexOfMemberInfo)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GroupRequestEntity(_tmpGroupId,_tmpAddressName,_tmpKind,_tmpDisplayName,_tmpGroupName,_tmpMemberInfo,_tmpCreatedAt)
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
   * Executes the DELETE with a single step() and reports nothing. A groupId with no row simply
   * deletes zero rows. The statement itself names only groups; events, messages, receipts, members
   * and requests have their own delete methods.
   */
  public override suspend fun deleteGroup(groupId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM groups WHERE groupId = ?"
    // use closes the statement whether or not step() throws. All the write methods below follow
    // the same pattern.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Sets a single column in place. If the group does not exist the UPDATE matches zero rows and no
   * error is raised. The new value is bound at 1 and groupId at 2, in placeholder order.
   */
  public override suspend fun setLastReadAt(groupId: String, at: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE groups SET lastReadAt = ? WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * The flag is stored as 1 or 0 to match how the group adapter and readers treat muted.
   */
  public override suspend fun setMuted(groupId: String, muted: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE groups SET muted = ? WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: Int = if (muted) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Updates lastSyncAt only. A later upsertGroup with an older entity would overwrite it again.
   */
  public override suspend fun setLastSyncAt(groupId: String, at: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE groups SET lastSyncAt = ? WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * A null path is bound as SQL NULL, which clears the stored picture path. Readers then return
   * null for picturePath.
   */
  public override suspend fun setPicturePath(groupId: String, path: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE groups SET picturePath = ? WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (path == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, path)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Removes all events of one group, both state and stream. purgeStreamEvents removes only stream
   * events, and does so by age.
   */
  public override suspend fun deleteEvents(groupId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM group_events WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Builds the IN list with one placeholder per id and binds the ids from index 1 upward. For
   * example, two ids give "IN (?,?)". SQLite accepts an empty list, so an empty eventIds matches
   * and deletes no row.
   */
  public override suspend fun deleteEventsById(eventIds: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM group_events WHERE eventId IN (")
    val _inputSize: Int = eventIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: String in eventIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Works across all groups and removes only stream events older than before. State events are
   * never touched by this statement. The strict < keeps events exactly at the cutoff, matching the
   * inclusive bound in getStreamEventsSince.
   */
  public override suspend fun purgeStreamEvents(before: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_events WHERE isState = 0 AND timestamp < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, before)
      _stmt.step()
    }
  }

  /**
   * Removes one group's messages. deleteReceipts finds its rows through group_messages, so it must
   * run before this method, or the receipts of the deleted messages are no longer reachable by
   * group.
   */
  public override suspend fun deleteMessages(groupId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM group_messages WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * The subquery selects the group's message eventIds, so only receipts for messages that are
   * still stored are deleted. Receipts whose messages are already gone stay behind.
   */
  public override suspend fun deleteReceipts(groupId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String =
        "DELETE FROM group_receipts WHERE eventId IN (SELECT eventId FROM group_messages WHERE groupId = ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Deletes this group's members whose address is not in keep. groupId takes placeholder 1 and the
   * kept names start at 2. For example, keep = [a, b] gives "NOT IN (?,?)" with a at 2 and b at 3.
   * An empty keep gives NOT IN (), which is true for every row, so all members of the group are
   * removed.
   */
  public override suspend fun deleteMembersExcept(groupId: String, keep: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM group_members WHERE groupId = ? AND addressName NOT IN (")
    val _inputSize: Int = keep.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _argIndex = 2
      for (_item: String in keep) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Removes every member row of one group, with no exceptions list.
   */
  public override suspend fun deleteMembers(groupId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM group_members WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Flags or unflags one member in one group by writing 1 or 0 to hiddenByMe. The values are bound
   * in placeholder order: flag, groupId, addressName.
   */
  public override suspend fun setMemberHidden(
    groupId: String,
    addressName: String,
    hidden: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE group_members SET hiddenByMe = ? WHERE groupId = ? AND addressName = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: Int = if (hidden) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, groupId)
      _argIndex = 3
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    }
  }

  /**
   * Advances lastSeenAt for this address in every group at once, and never moves it backwards
   * because of the lastSeenAt < ? guard. For example, a stored 100 with at = 90 is left alone,
   * while at = 120 writes 120. The same at is bound twice, at positions 1 and 3.
   */
  public override suspend fun noteSeen(addressName: String, at: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE group_members SET lastSeenAt = ? WHERE addressName = ? AND lastSeenAt < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _argIndex = 3
      _stmt.bindLong(_argIndex, at)
      _stmt.step()
    }
  }

  /**
   * Same forward-only rule as noteSeen but limited to one group. at fills both position 1 and
   * position 4.
   */
  public override suspend fun noteSeenIn(
    groupId: String,
    addressName: String,
    at: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE group_members SET lastSeenAt = ? WHERE groupId = ? AND addressName = ? AND lastSeenAt < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, groupId)
      _argIndex = 3
      _stmt.bindText(_argIndex, addressName)
      _argIndex = 4
      _stmt.bindLong(_argIndex, at)
      _stmt.step()
    }
  }

  /**
   * Deletes the one request matching group, address and kind, with kind encoded by the same
   * converter used to store it. A missing request deletes nothing.
   */
  public override suspend fun deleteRequest(
    groupId: String,
    addressName: String,
    kind: GroupRequestKind,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM group_requests WHERE groupId = ? AND addressName = ? AND kind = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _argIndex = 3
      _stmt.bindText(_argIndex, __converters.fromGroupRequestKind(kind))
      _stmt.step()
    }
  }

  /**
   * Deletes every kind of request for one group.
   */
  public override suspend fun deleteRequests(groupId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_requests WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Each deleteAll method empties one table in its own transaction. Calling several of them in a
   * row is not atomic unless the caller wraps the calls in a transaction, as wipeAll does for its
   * own body.
   */
  public override suspend fun deleteAllGroups(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM groups"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties group_events of every group, both state and stream events.
   */
  public override suspend fun deleteAllEvents(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_events"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties group_messages. Receipts are separate rows and are only removed by deleteAllReceipts
   * or deleteReceipts.
   */
  public override suspend fun deleteAllMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_messages"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties group_receipts regardless of whether their messages still exist.
   */
  public override suspend fun deleteAllReceipts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_receipts"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties group_members for every group.
   */
  public override suspend fun deleteAllMembers(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_members"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties group_requests of every kind.
   */
  public override suspend fun deleteAllRequests(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_requests"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * The empty list means Room supplies no converter instances to this class. The only converter it
   * uses is the Converters object it creates itself in __converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
