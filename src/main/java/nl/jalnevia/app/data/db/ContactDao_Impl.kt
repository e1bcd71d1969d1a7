/*
 * Stores, changes and reads contact rows in the `contacts` table through Room's connection and
 * statement API. Writes of whole ContactEntity values go through one of two insert adapters, which
 * bind the 22 columns by position. Reads prepare SELECT statements, look up each column's index by
 * name and rebuild the entities field by field. Suspending calls run inside performSuspending: the
 * three reads are opened read-only without a transaction, and every write runs in a write
 * transaction. observeAll instead returns a Flow that runs its query again whenever the contacts
 * table changes; apart from the database handle and the two adapters, no state is shared between
 * calls.
 */
package nl.jalnevia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ContactDao on a single RoomDatabase. The suppressions silence warnings about
 * unchecked casts and about the underscore-prefixed local names used throughout the class.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * Database handle used by every method. Each call borrows a connection from it through
   * performSuspending or createFlow, and no connection is kept between calls.
   */
  private val __db: RoomDatabase
  /**
   * The constructor parameter has the same name as this property and hides it, so `this.` is
   * needed to assign the field.
   */
  init {
    this.__db = __db
  }

  /**
   * Insert adapter used by upsert. With INSERT OR REPLACE, SQLite deletes any existing row that
   * clashes with the new one on the primary key or a unique constraint, then inserts the new row.
   * Every column is taken from the entity, so flags such as isVerified or a stored
   * lastReadTimestamp become whatever the passed entity holds.
   */
  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity> = object :
      EntityInsertAdapter<ContactEntity>() {
    // Columns and ? placeholders match by position: placeholder 1 takes addressName, 2 takes
    // identityKeyBytes, and so on up to 22 for linkDevice. Adding or reordering a column means
    // changing this string, the second adapter's string and both bind methods together.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `contacts` (`addressName`,`identityKeyBytes`,`displayName`,`createdAt`,`isBlocked`,`pushEndpoint`,`pushPubKey`,`pushAuth`,`isVerified`,`lastReadTimestamp`,`isFavorite`,`profilePicturePath`,`ntfyQuotaBlockedUntil`,`pushGoneEndpoint`,`hasConnected`,`pushAnnouncePendingSince`,`pushAnnounceLastAttemptAt`,`peerInstallId`,`peerInstallRestoredAt`,`peerInstallSignature`,`groupOnly`,`linkDevice`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Fills all 22 placeholders on every call, so when the statement is reused for several
    // entities no placeholder keeps a value from the entity bound before. Non-null fields are
    // bound directly. Each nullable field is checked first and bound as SQL NULL when it is
    // absent.
    protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
      // addressName is non-null and bound first. Every UPDATE and DELETE below finds its row by
      // this column.
      statement.bindText(1, entity.addressName)
      // The identity key is a non-null byte array stored as a blob. The readers return it through
      // getBlob.
      statement.bindBlob(2, entity.identityKeyBytes)
      val _tmpDisplayName: String? = entity.displayName
      if (_tmpDisplayName == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpDisplayName)
      }
      statement.bindLong(4, entity.createdAt)
      // Booleans are stored as integers, true as 1 and false as 0. The readers turn any non-zero
      // value back into true.
      val _tmp: Int = if (entity.isBlocked) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      val _tmpPushEndpoint: String? = entity.pushEndpoint
      if (_tmpPushEndpoint == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpPushEndpoint)
      }
      val _tmpPushPubKey: String? = entity.pushPubKey
      if (_tmpPushPubKey == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpPushPubKey)
      }
      val _tmpPushAuth: String? = entity.pushAuth
      if (_tmpPushAuth == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpPushAuth)
      }
      val _tmp_1: Int = if (entity.isVerified) 1 else 0
      statement.bindLong(9, _tmp_1.toLong())
      // lastReadTimestamp is non-null, so it is always written as a number and is never NULL in a
      // row inserted here.
      statement.bindLong(10, entity.lastReadTimestamp)
      val _tmp_2: Int = if (entity.isFavorite) 1 else 0
      statement.bindLong(11, _tmp_2.toLong())
      val _tmpProfilePicturePath: String? = entity.profilePicturePath
      if (_tmpProfilePicturePath == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpProfilePicturePath)
      }
      // A nullable Long is bound as NULL rather than 0 when missing, so readers can tell a value
      // that was never set from a zero timestamp.
      val _tmpNtfyQuotaBlockedUntil: Long? = entity.ntfyQuotaBlockedUntil
      if (_tmpNtfyQuotaBlockedUntil == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpNtfyQuotaBlockedUntil)
      }
      val _tmpPushGoneEndpoint: String? = entity.pushGoneEndpoint
      if (_tmpPushGoneEndpoint == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpPushGoneEndpoint)
      }
      // hasConnected follows the same 1/0 encoding as the other flags.
      val _tmp_3: Int = if (entity.hasConnected) 1 else 0
      statement.bindLong(15, _tmp_3.toLong())
      val _tmpPushAnnouncePendingSince: Long? = entity.pushAnnouncePendingSince
      if (_tmpPushAnnouncePendingSince == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpPushAnnouncePendingSince)
      }
      val _tmpPushAnnounceLastAttemptAt: Long? = entity.pushAnnounceLastAttemptAt
      if (_tmpPushAnnounceLastAttemptAt == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpPushAnnounceLastAttemptAt)
      }
      val _tmpPeerInstallId: String? = entity.peerInstallId
      if (_tmpPeerInstallId == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpPeerInstallId)
      }
      val _tmpPeerInstallRestoredAt: Long? = entity.peerInstallRestoredAt
      if (_tmpPeerInstallRestoredAt == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpPeerInstallRestoredAt)
      }
      // The optional signature is stored as a blob, or as NULL when the entity has none.
      val _tmpPeerInstallSignature: ByteArray? = entity.peerInstallSignature
      if (_tmpPeerInstallSignature == null) {
        statement.bindNull(20)
      } else {
        statement.bindBlob(20, _tmpPeerInstallSignature)
      }
      // groupOnly and linkDevice are the last two placeholders, 21 and 22. count filters on the
      // stored 0 for linkDevice.
      val _tmp_4: Int = if (entity.groupOnly) 1 else 0
      statement.bindLong(21, _tmp_4.toLong())
      val _tmp_5: Int = if (entity.linkDevice) 1 else 0
      statement.bindLong(22, _tmp_5.toLong())
    }
  }

  /**
   * Insert adapter used by insertAll. It binds exactly like the adapter above, but INSERT OR ABORT
   * makes a row that clashes with an existing key fail with an exception instead of replacing the
   * stored row.
   */
  private val __insertAdapterOfContactEntity_1: EntityInsertAdapter<ContactEntity> = object :
      EntityInsertAdapter<ContactEntity>() {
    // Same column list and placeholder order as the upsert adapter; only the conflict clause
    // differs, so the two strings have to change together.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `contacts` (`addressName`,`identityKeyBytes`,`displayName`,`createdAt`,`isBlocked`,`pushEndpoint`,`pushPubKey`,`pushAuth`,`isVerified`,`lastReadTimestamp`,`isFavorite`,`profilePicturePath`,`ntfyQuotaBlockedUntil`,`pushGoneEndpoint`,`hasConnected`,`pushAnnouncePendingSince`,`pushAnnounceLastAttemptAt`,`peerInstallId`,`peerInstallRestoredAt`,`peerInstallSignature`,`groupOnly`,`linkDevice`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Mirrors the bind above placeholder for placeholder; any change to one has to be copied to
    // the other.
    protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
      statement.bindText(1, entity.addressName)
      statement.bindBlob(2, entity.identityKeyBytes)
      val _tmpDisplayName: String? = entity.displayName
      if (_tmpDisplayName == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpDisplayName)
      }
      statement.bindLong(4, entity.createdAt)
      val _tmp: Int = if (entity.isBlocked) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      val _tmpPushEndpoint: String? = entity.pushEndpoint
      if (_tmpPushEndpoint == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpPushEndpoint)
      }
      val _tmpPushPubKey: String? = entity.pushPubKey
      if (_tmpPushPubKey == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpPushPubKey)
      }
      val _tmpPushAuth: String? = entity.pushAuth
      if (_tmpPushAuth == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpPushAuth)
      }
      val _tmp_1: Int = if (entity.isVerified) 1 else 0
      statement.bindLong(9, _tmp_1.toLong())
      statement.bindLong(10, entity.lastReadTimestamp)
      val _tmp_2: Int = if (entity.isFavorite) 1 else 0
      statement.bindLong(11, _tmp_2.toLong())
      val _tmpProfilePicturePath: String? = entity.profilePicturePath
      if (_tmpProfilePicturePath == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpProfilePicturePath)
      }
      val _tmpNtfyQuotaBlockedUntil: Long? = entity.ntfyQuotaBlockedUntil
      if (_tmpNtfyQuotaBlockedUntil == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpNtfyQuotaBlockedUntil)
      }
      val _tmpPushGoneEndpoint: String? = entity.pushGoneEndpoint
      if (_tmpPushGoneEndpoint == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpPushGoneEndpoint)
      }
      val _tmp_3: Int = if (entity.hasConnected) 1 else 0
      statement.bindLong(15, _tmp_3.toLong())
      val _tmpPushAnnouncePendingSince: Long? = entity.pushAnnouncePendingSince
      if (_tmpPushAnnouncePendingSince == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpPushAnnouncePendingSince)
      }
      val _tmpPushAnnounceLastAttemptAt: Long? = entity.pushAnnounceLastAttemptAt
      if (_tmpPushAnnounceLastAttemptAt == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpPushAnnounceLastAttemptAt)
      }
      val _tmpPeerInstallId: String? = entity.peerInstallId
      if (_tmpPeerInstallId == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpPeerInstallId)
      }
      val _tmpPeerInstallRestoredAt: Long? = entity.peerInstallRestoredAt
      if (_tmpPeerInstallRestoredAt == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpPeerInstallRestoredAt)
      }
      val _tmpPeerInstallSignature: ByteArray? = entity.peerInstallSignature
      if (_tmpPeerInstallSignature == null) {
        statement.bindNull(20)
      } else {
        statement.bindBlob(20, _tmpPeerInstallSignature)
      }
      val _tmp_4: Int = if (entity.groupOnly) 1 else 0
      statement.bindLong(21, _tmp_4.toLong())
      val _tmp_5: Int = if (entity.linkDevice) 1 else 0
      statement.bindLong(22, _tmp_5.toLong())
    }
  }

  /**
   * Writes one contact with INSERT OR REPLACE inside a write transaction. A contact whose key
   * already exists is replaced as a whole. The targeted UPDATE methods below change single columns
   * and leave the rest of the row as stored.
   */
  public override suspend fun upsert(contact: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, contact)
  }

  /**
   * Inserts the whole list in one write transaction, using the same statement for each entity. If
   * any entity clashes with an existing row, the insert throws and the transaction is not
   * committed, so rows earlier in the same list are not kept either. An empty list writes nothing.
   */
  public override suspend fun insertAll(contacts: List<ContactEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfContactEntity_1.insert(_connection, contacts)
  }

  /**
   * Finds one contact by an exact match on addressName, read-only and outside a transaction.
   * Returns null when no row matches. If several rows matched, only the first row SQLite steps to
   * would be returned.
   */
  public override suspend fun getByAddressName(addressName: String): ContactEntity? {
    // The address is bound as a parameter, not spliced into the SQL, so quotes or other characters
    // in it are compared as plain text.
    val _sql: String = "SELECT * FROM contacts WHERE addressName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, addressName)
        // Column indices are looked up by name, so SELECT * works whatever the table's column
        // order is. A column missing from the result throws here, before any row is read.
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfIdentityKeyBytes: Int = getColumnIndexOrThrow(_stmt, "identityKeyBytes")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfPushEndpoint: Int = getColumnIndexOrThrow(_stmt, "pushEndpoint")
        val _columnIndexOfPushPubKey: Int = getColumnIndexOrThrow(_stmt, "pushPubKey")
        val _columnIndexOfPushAuth: Int = getColumnIndexOrThrow(_stmt, "pushAuth")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfLastReadTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastReadTimestamp")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfProfilePicturePath: Int = getColumnIndexOrThrow(_stmt, "profilePicturePath")
        val _columnIndexOfNtfyQuotaBlockedUntil: Int = getColumnIndexOrThrow(_stmt,
            "ntfyQuotaBlockedUntil")
        val _columnIndexOfPushGoneEndpoint: Int = getColumnIndexOrThrow(_stmt, "pushGoneEndpoint")
        val _columnIndexOfHasConnected: Int = getColumnIndexOrThrow(_stmt, "hasConnected")
        val _columnIndexOfPushAnnouncePendingSince: Int = getColumnIndexOrThrow(_stmt,
            "pushAnnouncePendingSince")
        val _columnIndexOfPushAnnounceLastAttemptAt: Int = getColumnIndexOrThrow(_stmt,
            "pushAnnounceLastAttemptAt")
        val _columnIndexOfPeerInstallId: Int = getColumnIndexOrThrow(_stmt, "peerInstallId")
        val _columnIndexOfPeerInstallRestoredAt: Int = getColumnIndexOrThrow(_stmt,
            "peerInstallRestoredAt")
        val _columnIndexOfPeerInstallSignature: Int = getColumnIndexOrThrow(_stmt,
            "peerInstallSignature")
        val _columnIndexOfGroupOnly: Int = getColumnIndexOrThrow(_stmt, "groupOnly")
        val _columnIndexOfLinkDevice: Int = getColumnIndexOrThrow(_stmt, "linkDevice")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpAddressName: String
          // Non-null fields are read directly. Each nullable field below checks isNull first, so a
          // stored NULL becomes a Kotlin null instead of going through getText, getLong or
          // getBlob.
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpIdentityKeyBytes: ByteArray
          _tmpIdentityKeyBytes = _stmt.getBlob(_columnIndexOfIdentityKeyBytes)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and compared with 0, so a stored 1 or 5 both
          // read as true and only 0 reads as false.
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpPushEndpoint: String?
          if (_stmt.isNull(_columnIndexOfPushEndpoint)) {
            _tmpPushEndpoint = null
          } else {
            _tmpPushEndpoint = _stmt.getText(_columnIndexOfPushEndpoint)
          }
          val _tmpPushPubKey: String?
          if (_stmt.isNull(_columnIndexOfPushPubKey)) {
            _tmpPushPubKey = null
          } else {
            _tmpPushPubKey = _stmt.getText(_columnIndexOfPushPubKey)
          }
          val _tmpPushAuth: String?
          if (_stmt.isNull(_columnIndexOfPushAuth)) {
            _tmpPushAuth = null
          } else {
            _tmpPushAuth = _stmt.getText(_columnIndexOfPushAuth)
          }
          val _tmpIsVerified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_1 != 0
          val _tmpLastReadTimestamp: Long
          _tmpLastReadTimestamp = _stmt.getLong(_columnIndexOfLastReadTimestamp)
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpProfilePicturePath: String?
          if (_stmt.isNull(_columnIndexOfProfilePicturePath)) {
            _tmpProfilePicturePath = null
          } else {
            _tmpProfilePicturePath = _stmt.getText(_columnIndexOfProfilePicturePath)
          }
          val _tmpNtfyQuotaBlockedUntil: Long?
          if (_stmt.isNull(_columnIndexOfNtfyQuotaBlockedUntil)) {
            _tmpNtfyQuotaBlockedUntil = null
          } else {
            _tmpNtfyQuotaBlockedUntil = _stmt.getLong(_columnIndexOfNtfyQuotaBlockedUntil)
          }
          val _tmpPushGoneEndpoint: String?
          if (_stmt.isNull(_columnIndexOfPushGoneEndpoint)) {
            _tmpPushGoneEndpoint = null
          } else {
            _tmpPushGoneEndpoint = _stmt.getText(_columnIndexOfPushGoneEndpoint)
          }
          val _tmpHasConnected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHasConnected).toInt()
          _tmpHasConnected = _tmp_3 != 0
          val _tmpPushAnnouncePendingSince: Long?
          if (_stmt.isNull(_columnIndexOfPushAnnouncePendingSince)) {
            _tmpPushAnnouncePendingSince = null
          } else {
            _tmpPushAnnouncePendingSince = _stmt.getLong(_columnIndexOfPushAnnouncePendingSince)
          }
          val _tmpPushAnnounceLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfPushAnnounceLastAttemptAt)) {
            _tmpPushAnnounceLastAttemptAt = null
          } else {
            _tmpPushAnnounceLastAttemptAt = _stmt.getLong(_columnIndexOfPushAnnounceLastAttemptAt)
          }
          val _tmpPeerInstallId: String?
          if (_stmt.isNull(_columnIndexOfPeerInstallId)) {
            _tmpPeerInstallId = null
          } else {
            _tmpPeerInstallId = _stmt.getText(_columnIndexOfPeerInstallId)
          }
          val _tmpPeerInstallRestoredAt: Long?
          if (_stmt.isNull(_columnIndexOfPeerInstallRestoredAt)) {
            _tmpPeerInstallRestoredAt = null
          } else {
            _tmpPeerInstallRestoredAt = _stmt.getLong(_columnIndexOfPeerInstallRestoredAt)
          }
          val _tmpPeerInstallSignature: ByteArray?
          if (_stmt.isNull(_columnIndexOfPeerInstallSignature)) {
            _tmpPeerInstallSignature = null
          } else {
            // The signature comes back as a blob, or as null when the column holds NULL.
            _tmpPeerInstallSignature = _stmt.getBlob(_columnIndexOfPeerInstallSignature)
          }
          val _tmpGroupOnly: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfGroupOnly).toInt()
          _tmpGroupOnly = _tmp_4 != 0
          val _tmpLinkDevice: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLinkDevice).toInt()
          _tmpLinkDevice = _tmp_5 != 0
          // The arguments are positional and have to follow ContactEntity's constructor order. The
          // same call appears in observeAll and getAll, so a new field has to be added in all
          // three places.
          _result = ContactEntity(_tmpAddressName,_tmpIdentityKeyBytes,_tmpDisplayName,_tmpCreatedAt,_tmpIsBlocked,_tmpPushEndpoint,_tmpPushPubKey,_tmpPushAuth,_tmpIsVerified,_tmpLastReadTimestamp,_tmpIsFavorite,_tmpProfilePicturePath,_tmpNtfyQuotaBlockedUntil,_tmpPushGoneEndpoint,_tmpHasConnected,_tmpPushAnnouncePendingSince,_tmpPushAnnounceLastAttemptAt,_tmpPeerInstallId,_tmpPeerInstallRestoredAt,_tmpPeerInstallSignature,_tmpGroupOnly,_tmpLinkDevice)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of every contact, newest createdAt first. createFlow registers the contacts
   * table for change tracking and runs the block on collection and again after each change to that
   * table, outside a transaction. Collectors get a fresh full list each time, not the changes.
   */
  public override fun observeAll(): Flow<List<ContactEntity>> {
    // Rows with the same createdAt have no second sort key, so their order relative to each other
    // is left to SQLite.
    val _sql: String = "SELECT * FROM contacts ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up again on each run, because every run prepares a new statement.
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfIdentityKeyBytes: Int = getColumnIndexOrThrow(_stmt, "identityKeyBytes")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfPushEndpoint: Int = getColumnIndexOrThrow(_stmt, "pushEndpoint")
        val _columnIndexOfPushPubKey: Int = getColumnIndexOrThrow(_stmt, "pushPubKey")
        val _columnIndexOfPushAuth: Int = getColumnIndexOrThrow(_stmt, "pushAuth")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfLastReadTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastReadTimestamp")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfProfilePicturePath: Int = getColumnIndexOrThrow(_stmt, "profilePicturePath")
        val _columnIndexOfNtfyQuotaBlockedUntil: Int = getColumnIndexOrThrow(_stmt,
            "ntfyQuotaBlockedUntil")
        val _columnIndexOfPushGoneEndpoint: Int = getColumnIndexOrThrow(_stmt, "pushGoneEndpoint")
        val _columnIndexOfHasConnected: Int = getColumnIndexOrThrow(_stmt, "hasConnected")
        val _columnIndexOfPushAnnouncePendingSince: Int = getColumnIndexOrThrow(_stmt,
            "pushAnnouncePendingSince")
        val _columnIndexOfPushAnnounceLastAttemptAt: Int = getColumnIndexOrThrow(_stmt,
            "pushAnnounceLastAttemptAt")
        val _columnIndexOfPeerInstallId: Int = getColumnIndexOrThrow(_stmt, "peerInstallId")
        val _columnIndexOfPeerInstallRestoredAt: Int = getColumnIndexOrThrow(_stmt,
            "peerInstallRestoredAt")
        val _columnIndexOfPeerInstallSignature: Int = getColumnIndexOrThrow(_stmt,
            "peerInstallSignature")
        val _columnIndexOfGroupOnly: Int = getColumnIndexOrThrow(_stmt, "groupOnly")
        val _columnIndexOfLinkDevice: Int = getColumnIndexOrThrow(_stmt, "linkDevice")
        // Starts empty, so a table with no rows emits an empty list rather than null.
        val _result: MutableList<ContactEntity> = mutableListOf()
        // Each step moves to the next row; the loop ends when step() returns false after the last
        // row.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpIdentityKeyBytes: ByteArray
          _tmpIdentityKeyBytes = _stmt.getBlob(_columnIndexOfIdentityKeyBytes)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpPushEndpoint: String?
          if (_stmt.isNull(_columnIndexOfPushEndpoint)) {
            _tmpPushEndpoint = null
          } else {
            _tmpPushEndpoint = _stmt.getText(_columnIndexOfPushEndpoint)
          }
          val _tmpPushPubKey: String?
          if (_stmt.isNull(_columnIndexOfPushPubKey)) {
            _tmpPushPubKey = null
          } else {
            _tmpPushPubKey = _stmt.getText(_columnIndexOfPushPubKey)
          }
          val _tmpPushAuth: String?
          if (_stmt.isNull(_columnIndexOfPushAuth)) {
            _tmpPushAuth = null
          } else {
            _tmpPushAuth = _stmt.getText(_columnIndexOfPushAuth)
          }
          val _tmpIsVerified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_1 != 0
          val _tmpLastReadTimestamp: Long
          _tmpLastReadTimestamp = _stmt.getLong(_columnIndexOfLastReadTimestamp)
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpProfilePicturePath: String?
          if (_stmt.isNull(_columnIndexOfProfilePicturePath)) {
            _tmpProfilePicturePath = null
          } else {
            _tmpProfilePicturePath = _stmt.getText(_columnIndexOfProfilePicturePath)
          }
          val _tmpNtfyQuotaBlockedUntil: Long?
          if (_stmt.isNull(_columnIndexOfNtfyQuotaBlockedUntil)) {
            _tmpNtfyQuotaBlockedUntil = null
          } else {
            _tmpNtfyQuotaBlockedUntil = _stmt.getLong(_columnIndexOfNtfyQuotaBlockedUntil)
          }
          val _tmpPushGoneEndpoint: String?
          if (_stmt.isNull(_columnIndexOfPushGoneEndpoint)) {
            _tmpPushGoneEndpoint = null
          } else {
            _tmpPushGoneEndpoint = _stmt.getText(_columnIndexOfPushGoneEndpoint)
          }
          val _tmpHasConnected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHasConnected).toInt()
          _tmpHasConnected = _tmp_3 != 0
          val _tmpPushAnnouncePendingSince: Long?
          if (_stmt.isNull(_columnIndexOfPushAnnouncePendingSince)) {
            _tmpPushAnnouncePendingSince = null
          } else {
            _tmpPushAnnouncePendingSince = _stmt.getLong(_columnIndexOfPushAnnouncePendingSince)
          }
          val _tmpPushAnnounceLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfPushAnnounceLastAttemptAt)) {
            _tmpPushAnnounceLastAttemptAt = null
          } else {
            _tmpPushAnnounceLastAttemptAt = _stmt.getLong(_columnIndexOfPushAnnounceLastAttemptAt)
          }
          val _tmpPeerInstallId: String?
          if (_stmt.isNull(_columnIndexOfPeerInstallId)) {
            _tmpPeerInstallId = null
          } else {
            _tmpPeerInstallId = _stmt.getText(_columnIndexOfPeerInstallId)
          }
          val _tmpPeerInstallRestoredAt: Long?
          if (_stmt.isNull(_columnIndexOfPeerInstallRestoredAt)) {
            _tmpPeerInstallRestoredAt = null
          } else {
            _tmpPeerInstallRestoredAt = _stmt.getLong(_columnIndexOfPeerInstallRestoredAt)
          }
          val _tmpPeerInstallSignature: ByteArray?
          if (_stmt.isNull(_columnIndexOfPeerInstallSignature)) {
            _tmpPeerInstallSignature = null
          } else {
            _tmpPeerInstallSignature = _stmt.getBlob(_columnIndexOfPeerInstallSignature)
          }
          val _tmpGroupOnly: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfGroupOnly).toInt()
          _tmpGroupOnly = _tmp_4 != 0
          val _tmpLinkDevice: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLinkDevice).toInt()
          _tmpLinkDevice = _tmp_5 != 0
          // Same positional constructor call as in getByAddressName and getAll.
          _item = ContactEntity(_tmpAddressName,_tmpIdentityKeyBytes,_tmpDisplayName,_tmpCreatedAt,_tmpIsBlocked,_tmpPushEndpoint,_tmpPushPubKey,_tmpPushAuth,_tmpIsVerified,_tmpLastReadTimestamp,_tmpIsFavorite,_tmpProfilePicturePath,_tmpNtfyQuotaBlockedUntil,_tmpPushGoneEndpoint,_tmpHasConnected,_tmpPushAnnouncePendingSince,_tmpPushAnnounceLastAttemptAt,_tmpPeerInstallId,_tmpPeerInstallRestoredAt,_tmpPeerInstallSignature,_tmpGroupOnly,_tmpLinkDevice)
          _result.add(_item)
        }
        _result
      } finally {
        // Each run closes its own statement, including a run that throws while reading.
        _stmt.close()
      }
    }
  }

  /**
   * Reads every contact once, read-only and outside a transaction. There is no ORDER BY, so the
   * order is whatever SQLite returns. Unlike count, rows whose linkDevice flag is set are
   * included.
   */
  public override suspend fun getAll(): List<ContactEntity> {
    val _sql: String = "SELECT * FROM contacts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name, as in getByAddressName, before the first row is stepped.
        val _columnIndexOfAddressName: Int = getColumnIndexOrThrow(_stmt, "addressName")
        val _columnIndexOfIdentityKeyBytes: Int = getColumnIndexOrThrow(_stmt, "identityKeyBytes")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfPushEndpoint: Int = getColumnIndexOrThrow(_stmt, "pushEndpoint")
        val _columnIndexOfPushPubKey: Int = getColumnIndexOrThrow(_stmt, "pushPubKey")
        val _columnIndexOfPushAuth: Int = getColumnIndexOrThrow(_stmt, "pushAuth")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfLastReadTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastReadTimestamp")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfProfilePicturePath: Int = getColumnIndexOrThrow(_stmt, "profilePicturePath")
        val _columnIndexOfNtfyQuotaBlockedUntil: Int = getColumnIndexOrThrow(_stmt,
            "ntfyQuotaBlockedUntil")
        val _columnIndexOfPushGoneEndpoint: Int = getColumnIndexOrThrow(_stmt, "pushGoneEndpoint")
        val _columnIndexOfHasConnected: Int = getColumnIndexOrThrow(_stmt, "hasConnected")
        val _columnIndexOfPushAnnouncePendingSince: Int = getColumnIndexOrThrow(_stmt,
            "pushAnnouncePendingSince")
        val _columnIndexOfPushAnnounceLastAttemptAt: Int = getColumnIndexOrThrow(_stmt,
            "pushAnnounceLastAttemptAt")
        val _columnIndexOfPeerInstallId: Int = getColumnIndexOrThrow(_stmt, "peerInstallId")
        val _columnIndexOfPeerInstallRestoredAt: Int = getColumnIndexOrThrow(_stmt,
            "peerInstallRestoredAt")
        val _columnIndexOfPeerInstallSignature: Int = getColumnIndexOrThrow(_stmt,
            "peerInstallSignature")
        val _columnIndexOfGroupOnly: Int = getColumnIndexOrThrow(_stmt, "groupOnly")
        val _columnIndexOfLinkDevice: Int = getColumnIndexOrThrow(_stmt, "linkDevice")
        val _result: MutableList<ContactEntity> = mutableListOf()
        // Collects all rows into one list in memory before returning; no rows gives an empty list.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpAddressName: String
          _tmpAddressName = _stmt.getText(_columnIndexOfAddressName)
          val _tmpIdentityKeyBytes: ByteArray
          _tmpIdentityKeyBytes = _stmt.getBlob(_columnIndexOfIdentityKeyBytes)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpPushEndpoint: String?
          if (_stmt.isNull(_columnIndexOfPushEndpoint)) {
            _tmpPushEndpoint = null
          } else {
            _tmpPushEndpoint = _stmt.getText(_columnIndexOfPushEndpoint)
          }
          val _tmpPushPubKey: String?
          if (_stmt.isNull(_columnIndexOfPushPubKey)) {
            _tmpPushPubKey = null
          } else {
            _tmpPushPubKey = _stmt.getText(_columnIndexOfPushPubKey)
          }
          val _tmpPushAuth: String?
          if (_stmt.isNull(_columnIndexOfPushAuth)) {
            _tmpPushAuth = null
          } else {
            _tmpPushAuth = _stmt.getText(_columnIndexOfPushAuth)
          }
          val _tmpIsVerified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_1 != 0
          val _tmpLastReadTimestamp: Long
          _tmpLastReadTimestamp = _stmt.getLong(_columnIndexOfLastReadTimestamp)
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpProfilePicturePath: String?
          if (_stmt.isNull(_columnIndexOfProfilePicturePath)) {
            _tmpProfilePicturePath = null
          } else {
            _tmpProfilePicturePath = _stmt.getText(_columnIndexOfProfilePicturePath)
          }
          val _tmpNtfyQuotaBlockedUntil: Long?
          if (_stmt.isNull(_columnIndexOfNtfyQuotaBlockedUntil)) {
            _tmpNtfyQuotaBlockedUntil = null
          } else {
            _tmpNtfyQuotaBlockedUntil = _stmt.getLong(_columnIndexOfNtfyQuotaBlockedUntil)
          }
          val _tmpPushGoneEndpoint: String?
          if (_stmt.isNull(_columnIndexOfPushGoneEndpoint)) {
            _tmpPushGoneEndpoint = null
          } else {
            _tmpPushGoneEndpoint = _stmt.getText(_columnIndexOfPushGoneEndpoint)
          }
          val _tmpHasConnected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHasConnected).toInt()
          _tmpHasConnected = _tmp_3 != 0
          val _tmpPushAnnouncePendingSince: Long?
          if (_stmt.isNull(_columnIndexOfPushAnnouncePendingSince)) {
            _tmpPushAnnouncePendingSince = null
          } else {
            _tmpPushAnnouncePendingSince = _stmt.getLong(_columnIndexOfPushAnnouncePendingSince)
          }
          val _tmpPushAnnounceLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfPushAnnounceLastAttemptAt)) {
            _tmpPushAnnounceLastAttemptAt = null
          } else {
            _tmpPushAnnounceLastAttemptAt = _stmt.getLong(_columnIndexOfPushAnnounceLastAttemptAt)
          }
          val _tmpPeerInstallId: String?
          if (_stmt.isNull(_columnIndexOfPeerInstallId)) {
            _tmpPeerInstallId = null
          } else {
            _tmpPeerInstallId = _stmt.getText(_columnIndexOfPeerInstallId)
          }
          val _tmpPeerInstallRestoredAt: Long?
          if (_stmt.isNull(_columnIndexOfPeerInstallRestoredAt)) {
            _tmpPeerInstallRestoredAt = null
          } else {
            _tmpPeerInstallRestoredAt = _stmt.getLong(_columnIndexOfPeerInstallRestoredAt)
          }
          val _tmpPeerInstallSignature: ByteArray?
          if (_stmt.isNull(_columnIndexOfPeerInstallSignature)) {
            _tmpPeerInstallSignature = null
          } else {
            _tmpPeerInstallSignature = _stmt.getBlob(_columnIndexOfPeerInstallSignature)
          }
          val _tmpGroupOnly: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfGroupOnly).toInt()
          _tmpGroupOnly = _tmp_4 != 0
          val _tmpLinkDevice: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLinkDevice).toInt()
          _tmpLinkDevice = _tmp_5 != 0
          // Positional arguments, same order as the other two readers.
          _item = ContactEntity(_tmpAddressName,_tmpIdentityKeyBytes,_tmpDisplayName,_tmpCreatedAt,_tmpIsBlocked,_tmpPushEndpoint,_tmpPushPubKey,_tmpPushAuth,_tmpIsVerified,_tmpLastReadTimestamp,_tmpIsFavorite,_tmpProfilePicturePath,_tmpNtfyQuotaBlockedUntil,_tmpPushGoneEndpoint,_tmpHasConnected,_tmpPushAnnouncePendingSince,_tmpPushAnnounceLastAttemptAt,_tmpPeerInstallId,_tmpPeerInstallRestoredAt,_tmpPeerInstallSignature,_tmpGroupOnly,_tmpLinkDevice)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts contacts whose `linkDevice` flag is 0, so linked-device pairings are left out.
   */
  public override suspend fun count(): Int {
    // Since the writers store the flag only as 0 or 1, rows with linkDevice = 1 are the ones left
    // out.
    val _sql: String = "SELECT COUNT(*) FROM contacts WHERE linkDevice = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate query always yields one row, so the 0 fallback is reached only if step()
        // reports no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column of the result; it is read as a Long and narrowed to Int.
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
   * Sets or clears one contact's display name. Like every single-row UPDATE below, it matches by
   * exact addressName and changes nothing, without an error, when no row has that address.
   */
  public override suspend fun setDisplayName(addressName: String, displayName: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET displayName = ? WHERE addressName = ?"
    // Prepared per call and closed in finally, so the statement is never reused across calls.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null displayName is bound as SQL NULL, so passing null clears the stored name.
      if (displayName == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, displayName)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      // One step() runs the UPDATE. It yields no rows, and its return value is not checked.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets isVerified to 1. Apart from an upsert of an entity whose isVerified is false, no method
   * here sets it back to 0.
   */
  public override suspend fun confirm(addressName: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE contacts SET isVerified = 1 WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes the blocked flag as 1 or 0. Calling it again with the same value leaves the row's
   * content unchanged.
   */
  public override suspend fun setBlocked(addressName: String, blocked: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET isBlocked = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (blocked) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes the favorite flag as 1 or 0 for one contact.
   */
  public override suspend fun setFavorite(addressName: String, favorite: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET isFavorite = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (favorite) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes endpoint, public key and auth in one statement, so this method never leaves the three
   * columns partly updated. All three parameters are non-null, so this method cannot clear them.
   */
  public override suspend fun setPushRegistration(
    addressName: String,
    endpoint: String,
    pubKey: String,
    auth: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET pushEndpoint = ?, pushPubKey = ?, pushAuth = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, endpoint)
      _argIndex = 2
      _stmt.bindText(_argIndex, pubKey)
      _argIndex = 3
      _stmt.bindText(_argIndex, auth)
      _argIndex = 4
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Replaces lastReadTimestamp with the given value even if it is smaller than the stored one; the
   * SQL makes no comparison.
   */
  public override suspend fun setLastReadTimestamp(addressName: String, timestamp: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET lastReadTimestamp = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * A null path clears the stored profile picture path; otherwise the new path replaces the old
   * one.
   */
  public override suspend fun setProfilePicturePath(addressName: String, path: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET profilePicturePath = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Null goes in as SQL NULL, matching how the readers map NULL back to null.
      if (path == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, path)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the given ntfyQuotaBlockedUntil value, or clears it when until is null.
   */
  public override suspend fun setNtfyQuotaBlockedUntil(addressName: String, until: Long?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET ntfyQuotaBlockedUntil = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null until is bound as NULL, not 0, so readers see no value rather than a zero time.
      if (until == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, until)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records an endpoint in pushGoneEndpoint and leaves pushEndpoint, pushPubKey and pushAuth as
   * stored.
   */
  public override suspend fun setPushGoneEndpoint(addressName: String, endpoint: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET pushGoneEndpoint = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, endpoint)
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears pushGoneEndpoint for one contact. The extra IS NOT NULL condition means an address
   * whose value is already NULL matches no row, so the call writes nothing in that case.
   */
  public override suspend fun clearPushGoneEndpoint(addressName: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE contacts SET pushGoneEndpoint = NULL WHERE addressName = ? AND pushGoneEndpoint IS NOT NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets hasConnected to 1. Apart from an upsert whose entity holds false, nothing here sets it
   * back to 0.
   */
  public override suspend fun setHasConnected(addressName: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET hasConnected = 1 WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks every contact that has a pushEndpoint as pending from now, and clears its last attempt
   * time so each one starts with no recorded attempt. Contacts with a NULL pushEndpoint keep their
   * previous values. For example, with three contacts of which two have endpoints, those two get
   * pushAnnouncePendingSince = now and pushAnnounceLastAttemptAt = NULL, and the third is
   * unchanged.
   */
  public override suspend fun markPushAnnouncePending(now: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE contacts SET pushAnnouncePendingSince = ?, pushAnnounceLastAttemptAt = NULL WHERE pushEndpoint IS NOT NULL"
    // There is no addressName filter, so one step() updates all matching rows at once.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records an attempt time for one contact and leaves its pending time as stored.
   * clearPushAnnouncePending removes both values.
   */
  public override suspend fun setPushAnnounceAttempted(addressName: String, now: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET pushAnnounceLastAttemptAt = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears both pending columns for one contact in one statement, so pending time and last attempt
   * are removed together.
   */
  public override suspend fun clearPushAnnouncePending(addressName: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE contacts SET pushAnnouncePendingSince = NULL, pushAnnounceLastAttemptAt = NULL WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves both timestamps back by byMillis for every row that has a pending time. For example,
   * pending 10_000 and last attempt 12_000 shifted by 3_000 become 7_000 and 9_000. In SQL, NULL
   * minus a number is NULL, so a last attempt that is NULL stays NULL. A negative byMillis moves
   * both times forward.
   */
  public override suspend fun debugShiftPushAnnounceTimes(byMillis: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE contacts SET pushAnnouncePendingSince = pushAnnouncePendingSince - ?, pushAnnounceLastAttemptAt = pushAnnounceLastAttemptAt - ? WHERE pushAnnouncePendingSince IS NOT NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The same value is bound twice, once for each ? in the statement, because each placeholder
      // takes its own binding.
      _stmt.bindLong(_argIndex, byMillis)
      _argIndex = 2
      _stmt.bindLong(_argIndex, byMillis)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the row with this address. An unknown address deletes nothing and does not throw.
   */
  public override suspend fun delete(addressName: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM contacts WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes the groupOnly flag as 1 or 0 for one contact.
   */
  public override suspend fun setGroupOnly(addressName: String, groupOnly: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET groupOnly = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (groupOnly) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the install id, restore time and signature for one contact in one statement. All three
   * parameters are non-null, so this method cannot clear them.
   */
  public override suspend fun setPeerInstall(
    addressName: String,
    installId: String,
    restoredAt: Long,
    signature: ByteArray,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET peerInstallId = ?, peerInstallRestoredAt = ?, peerInstallSignature = ? WHERE addressName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, installId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, restoredAt)
      _argIndex = 3
      // The signature bytes are stored as a blob and come back through getBlob in the readers.
      _stmt.bindBlob(_argIndex, signature)
      _argIndex = 4
      _stmt.bindText(_argIndex, addressName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the contacts table in one write transaction. With no WHERE clause it also removes the
   * linkDevice rows that count leaves out.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM contacts"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list: every column is bound and read with the statement's own text, long
     * and blob calls, and booleans are converted inline, so this DAO names no converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
