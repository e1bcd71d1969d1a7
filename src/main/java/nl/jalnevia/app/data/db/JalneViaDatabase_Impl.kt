/*
 * Defines the eleven-table SQLite schema of the app's Room database and hands out one object for
 * each of the five DAO types. When Room opens the database it uses the delegate built in
 * createOpenDelegate. On a new file, createAllTables creates every table and index and records the
 * identity hash in room_master_table. onPreMigrate runs before migrations, onValidateSchema then
 * compares each live table with the expected columns, keys and indices, and onOpen starts change
 * tracking on the connection. The same eleven table names appear in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so a schema
 * change has to be made in all of them together with a new version number.
 */
package nl.jalnevia.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class JalneViaDatabase_Impl : JalneViaDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even with concurrent first calls only one
   * ContactDao_Impl is built, and it is built only when contactDao() is first called. The four
   * lazies below follow the same pattern for the other DAOs.
   */
  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _pendingOutgoingDao: Lazy<PendingOutgoingDao> = lazy {
    PendingOutgoingDao_Impl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _linkDao: Lazy<LinkDao> = lazy {
    LinkDao_Impl(this)
  }

  /**
   * Room uses the returned delegate to create, drop, prepare for migration, validate and open the
   * schema. Every method in it receives the raw SQLiteConnection that is being opened.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The constructor takes the schema version (23), an identity hash and a legacy identity hash.
    // The first hash is also written into room_master_table below, so on later opens Room can tell
    // whether the stored schema is the one described here.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(23,
        "b1f2881d4203ec37b1f987137babbab1",
        "18c82014b0ba73cfd69a2a47e6ca9fba") {
      // Runs on a database file that has no schema yet. IF NOT EXISTS lets a repeated call skip
      // tables that are already present instead of failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // contacts has one row per addressName, the only primary key column. Kotlin Booleans such
        // as isBlocked are stored as INTEGER NOT NULL. Every column without NOT NULL must match a
        // nullable field, and onValidateSchema checks exactly these nullability flags.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`addressName` TEXT NOT NULL, `identityKeyBytes` BLOB NOT NULL, `displayName` TEXT, `createdAt` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `pushEndpoint` TEXT, `pushPubKey` TEXT, `pushAuth` TEXT, `isVerified` INTEGER NOT NULL, `lastReadTimestamp` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `profilePicturePath` TEXT, `ntfyQuotaBlockedUntil` INTEGER, `pushGoneEndpoint` TEXT, `hasConnected` INTEGER NOT NULL, `pushAnnouncePendingSince` INTEGER, `pushAnnounceLastAttemptAt` INTEGER, `peerInstallId` TEXT, `peerInstallRestoredAt` INTEGER, `peerInstallSignature` BLOB, `groupOnly` INTEGER NOT NULL, `linkDevice` INTEGER NOT NULL, PRIMARY KEY(`addressName`))")
        // With AUTOINCREMENT, SQLite never reuses a deleted id. If rows 1 to 5 exist and row 5 is
        // deleted, the next insert still gets id 6. messageId is a separate text identifier whose
        // uniqueness comes from the index on the next line.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageId` TEXT NOT NULL, `contactAddressName` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `outgoing` INTEGER NOT NULL, `kind` TEXT NOT NULL, `fileName` TEXT, `mimeType` TEXT, `fileSizeBytes` INTEGER, `localPath` TEXT, `fileStatus` TEXT, `callVideo` INTEGER, `callOutcome` TEXT, `callDurationSec` INTEGER, `readAt` INTEGER)")
        // This unique index makes a second row with an existing messageId violate a constraint.
        // What happens then depends on the conflict strategy of the DAO statement doing the
        // insert. Its name and its columns must match the Index declared in onValidateSchema.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_messageId` ON `messages` (`messageId`)")
        // pending_outgoing is keyed by messageId, so at most one queued entry exists per message
        // id. nextAttemptAt and expired are plain NOT NULL integers with no default, so every
        // insert must supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_outgoing` (`messageId` TEXT NOT NULL, `contactAddressName` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `expired` INTEGER NOT NULL, `kind` TEXT NOT NULL, PRIMARY KEY(`messageId`))")
        // groups has one row per groupId. Twenty-two of its twenty-six columns are NOT NULL. Only
        // picturePath, joinViaAddressName, endedAt and endEvent may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`groupId` TEXT NOT NULL, `status` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `adminAddressName` TEXT NOT NULL, `adminEpoch` INTEGER NOT NULL, `joinMode` TEXT NOT NULL, `secretHex` TEXT NOT NULL, `absenceEnabled` INTEGER NOT NULL, `absenceDays` INTEGER NOT NULL, `lifetimeEnabled` INTEGER NOT NULL, `lifetimeDays` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `picturePath` TEXT, `adminLastActiveAt` INTEGER NOT NULL, `mySeq` INTEGER NOT NULL, `myLastAuthoredAt` INTEGER NOT NULL, `joinedAt` INTEGER NOT NULL, `lastSyncAt` INTEGER NOT NULL, `lastReadAt` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `stateHash` TEXT NOT NULL, `joinViaAddressName` TEXT, `updatedAt` INTEGER NOT NULL, `endedAt` INTEGER, `endEvent` TEXT, PRIMARY KEY(`groupId`))")
        // group_events is keyed by eventId. Its raw payload is kept as a NOT NULL BLOB next to the
        // extracted seq, type and isState columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_events` (`eventId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `author` TEXT NOT NULL, `seq` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `isState` INTEGER NOT NULL, `raw` BLOB NOT NULL, `receivedAt` INTEGER NOT NULL, PRIMARY KEY(`eventId`))")
        // A non-unique index, so many events can share a groupId while lookups filtered by group
        // avoid a full table scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_events_groupId` ON `group_events` (`groupId`)")
        // group_messages is also keyed by eventId, so a message row and a group_events row can
        // share an identifier.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`eventId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `author` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `outgoing` INTEGER NOT NULL, PRIMARY KEY(`eventId`))")
        // Non-unique index on groupId that serves per-group message queries. It must stay
        // non-unique to match the Index declared with unique set to false in validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_groupId` ON `group_messages` (`groupId`)")
        // The composite key (eventId, member) allows one receipt per member per event. The same
        // member can hold receipts for many events, and many members can hold receipts for the
        // same event.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_receipts` (`eventId` TEXT NOT NULL, `member` TEXT NOT NULL, PRIMARY KEY(`eventId`, `member`))")
        // The key (groupId, addressName) lets one address belong to many groups, but only once in
        // each group.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`groupId` TEXT NOT NULL, `addressName` TEXT NOT NULL, `displayName` TEXT, `joinedAt` INTEGER NOT NULL, `admissionEventId` TEXT NOT NULL, `isAdmin` INTEGER NOT NULL, `hiddenByMe` INTEGER NOT NULL, `lastSeenAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `addressName`))")
        // The three-column key allows one request per kind for the same address and group. For
        // example, two different kind values for the same groupId and addressName form two rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_requests` (`groupId` TEXT NOT NULL, `addressName` TEXT NOT NULL, `kind` TEXT NOT NULL, `displayName` TEXT, `groupName` TEXT NOT NULL, `memberInfo` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `addressName`, `kind`))")
        // link_outbox keeps a single row per recordKey. A second write for the same key must
        // replace the row or fail, depending on the DAO statement. kind and op are integers here,
        // unlike the TEXT kind columns of other tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `link_outbox` (`recordKey` TEXT NOT NULL, `linkSeq` INTEGER NOT NULL, `kind` INTEGER NOT NULL, `op` INTEGER NOT NULL, `json` BLOB NOT NULL, PRIMARY KEY(`recordKey`))")
        // link_baseline maps each recordKey to one NOT NULL hash string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `link_baseline` (`recordKey` TEXT NOT NULL, `hash` TEXT NOT NULL, PRIMARY KEY(`recordKey`))")
        // room_master_table is Room's bookkeeping table. It is not an entity, so it is absent from
        // validation, invalidation tracking, dropAllTables and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under this id, so running creation again overwrites
        // the stored hash instead of adding a second row. The hash must equal the identity hash
        // passed to the delegate constructor.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b1f2881d4203ec37b1f987137babbab1')")
      }

      // Drops the eleven entity tables, each guarded by IF EXISTS so missing tables are skipped.
      // room_master_table is left in place, and its row is overwritten when createAllTables runs
      // again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_outgoing`")
        connection.execSQL("DROP TABLE IF EXISTS `groups`")
        connection.execSQL("DROP TABLE IF EXISTS `group_events`")
        connection.execSQL("DROP TABLE IF EXISTS `group_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `group_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `group_members`")
        connection.execSQL("DROP TABLE IF EXISTS `group_requests`")
        connection.execSQL("DROP TABLE IF EXISTS `link_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `link_baseline`")
      }

      // Nothing extra runs after the tables are first created. Seed data would need to be added
      // here or elsewhere.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, so change tracking is attached to each connection before queries
      // observe tables. Without it, observers of the listed tables would not be told about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any triggers Room uses to keep full-text search tables in sync, so migrations can
      // alter tables freely. No table is declared as a full-text shadow table here, since the map
      // in createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No steps run after migrations. Validation follows through onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn and compares it with what
      // TableInfo.read finds on the connection. It returns at the first mismatch, so only one
      // table's difference is reported per failure. The check order follows the creation order,
      // contacts first and link_baseline last. Each Column takes name, type, notNull, primary key
      // position, default value and origin. Position 0 marks a non-key column, and 1 to n give the
      // order inside the primary key.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Columns are held in a map keyed by column name, so the order of the put calls does not
        // affect the comparison.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks addressName as the sole primary key column, matching PRIMARY
        // KEY(`addressName`) in createAllTables.
        _columnsContacts.put("addressName", TableInfo.Column("addressName", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is true here because the CREATE statement declares identityKeyBytes BLOB NOT
        // NULL. Each flag in this block must mirror the SQL exactly.
        _columnsContacts.put("identityKeyBytes", TableInfo.Column("identityKeyBytes", "BLOB", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // false matches the nullable displayName TEXT column. If the SQL were changed to NOT NULL
        // without changing this, validation would fail.
        _columnsContacts.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("pushEndpoint", TableInfo.Column("pushEndpoint", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("pushPubKey", TableInfo.Column("pushPubKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("pushAuth", TableInfo.Column("pushAuth", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isVerified", TableInfo.Column("isVerified", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("lastReadTimestamp", TableInfo.Column("lastReadTimestamp", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("profilePicturePath", TableInfo.Column("profilePicturePath", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("ntfyQuotaBlockedUntil", TableInfo.Column("ntfyQuotaBlockedUntil",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("pushGoneEndpoint", TableInfo.Column("pushGoneEndpoint", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("hasConnected", TableInfo.Column("hasConnected", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("pushAnnouncePendingSince",
            TableInfo.Column("pushAnnouncePendingSince", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("pushAnnounceLastAttemptAt",
            TableInfo.Column("pushAnnounceLastAttemptAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("peerInstallId", TableInfo.Column("peerInstallId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("peerInstallRestoredAt", TableInfo.Column("peerInstallRestoredAt",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("peerInstallSignature", TableInfo.Column("peerInstallSignature",
            "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("groupOnly", TableInfo.Column("groupOnly", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("linkDevice", TableInfo.Column("linkDevice", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The empty sets declare that contacts has no foreign keys and no indices in the expected
        // definition.
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        // Reads the live definition of contacts from the open connection, so the check reflects
        // what migrations actually produced rather than what was intended.
        val _existingContacts: TableInfo = TableInfo.read(connection, "contacts")
        // Any difference in columns, keys or indices makes the result invalid. The message below
        // carries both definitions for diagnosis.
        if (!_infoContacts.equals(_existingContacts)) {
          // trimMargin strips everything up to each leading pipe, so the message shows the table
          // and entity class, then the expected and found TableInfo text.
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(nl.jalnevia.app.data.db.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // Expected definition of messages. Only id is a primary key column (position 1), and
        // messageId is unique only through the index added below.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("contactAddressName", TableInfo.Column("contactAddressName", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileSizeBytes", TableInfo.Column("fileSizeBytes", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileStatus", TableInfo.Column("fileStatus", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("callVideo", TableInfo.Column("callVideo", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("callOutcome", TableInfo.Column("callOutcome", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("callDurationSec", TableInfo.Column("callDurationSec", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Declares a unique index named index_messages_messageId on messageId in ascending order.
        // The name, the uniqueness flag and the column list must all match the CREATE UNIQUE INDEX
        // statement for validation to pass.
        _indicesMessages.add(TableInfo.Index("index_messages_messageId", true, listOf("messageId"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = TableInfo.read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(nl.jalnevia.app.data.db.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // Expected definition of pending_outgoing. messageId is key position 1, and all eight
        // columns are NOT NULL.
        val _columnsPendingOutgoing: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingOutgoing.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOutgoing.put("contactAddressName", TableInfo.Column("contactAddressName",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOutgoing.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOutgoing.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOutgoing.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOutgoing.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOutgoing.put("expired", TableInfo.Column("expired", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOutgoing.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingOutgoing: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingOutgoing: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingOutgoing: TableInfo = TableInfo("pending_outgoing",
            _columnsPendingOutgoing, _foreignKeysPendingOutgoing, _indicesPendingOutgoing)
        val _existingPendingOutgoing: TableInfo = TableInfo.read(connection, "pending_outgoing")
        if (!_infoPendingOutgoing.equals(_existingPendingOutgoing)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_outgoing(nl.jalnevia.app.data.db.PendingOutgoingEntity).
              | Expected:
              |""".trimMargin() + _infoPendingOutgoing + """
              |
              | Found:
              |""".trimMargin() + _existingPendingOutgoing)
        }
        // Expected definition of groups, with groupId at key position 1 and no indices. A column
        // added to the CREATE statement must also be added here, or the read-back table will have
        // a column this map lacks.
        val _columnsGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroups.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("adminAddressName", TableInfo.Column("adminAddressName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("adminEpoch", TableInfo.Column("adminEpoch", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("joinMode", TableInfo.Column("joinMode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("secretHex", TableInfo.Column("secretHex", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("absenceEnabled", TableInfo.Column("absenceEnabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("absenceDays", TableInfo.Column("absenceDays", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("lifetimeEnabled", TableInfo.Column("lifetimeEnabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("lifetimeDays", TableInfo.Column("lifetimeDays", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("picturePath", TableInfo.Column("picturePath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("adminLastActiveAt", TableInfo.Column("adminLastActiveAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("mySeq", TableInfo.Column("mySeq", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("myLastAuthoredAt", TableInfo.Column("myLastAuthoredAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("joinedAt", TableInfo.Column("joinedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("lastSyncAt", TableInfo.Column("lastSyncAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("lastReadAt", TableInfo.Column("lastReadAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("stateHash", TableInfo.Column("stateHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("joinViaAddressName", TableInfo.Column("joinViaAddressName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("endEvent", TableInfo.Column("endEvent", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroups: TableInfo = TableInfo("groups", _columnsGroups, _foreignKeysGroups,
            _indicesGroups)
        val _existingGroups: TableInfo = TableInfo.read(connection, "groups")
        if (!_infoGroups.equals(_existingGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |groups(nl.jalnevia.app.data.db.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoGroups + """
              |
              | Found:
              |""".trimMargin() + _existingGroups)
        }
        // Expected definition of group_events, keyed on eventId.
        val _columnsGroupEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupEvents.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupEvents.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupEvents.put("author", TableInfo.Column("author", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupEvents.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupEvents.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupEvents.put("type", TableInfo.Column("type", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupEvents.put("isState", TableInfo.Column("isState", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupEvents.put("raw", TableInfo.Column("raw", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupEvents.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // false marks index_group_events_groupId as non-unique, matching the plain CREATE INDEX
        // used at creation.
        _indicesGroupEvents.add(TableInfo.Index("index_group_events_groupId", false,
            listOf("groupId"), listOf("ASC")))
        val _infoGroupEvents: TableInfo = TableInfo("group_events", _columnsGroupEvents,
            _foreignKeysGroupEvents, _indicesGroupEvents)
        val _existingGroupEvents: TableInfo = TableInfo.read(connection, "group_events")
        if (!_infoGroupEvents.equals(_existingGroupEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_events(nl.jalnevia.app.data.db.GroupEventEntity).
              | Expected:
              |""".trimMargin() + _infoGroupEvents + """
              |
              | Found:
              |""".trimMargin() + _existingGroupEvents)
        }
        // Expected definition of group_messages, keyed on eventId with a non-unique index on
        // groupId.
        val _columnsGroupMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMessages.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("author", TableInfo.Column("author", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_groupId", false,
            listOf("groupId"), listOf("ASC")))
        val _infoGroupMessages: TableInfo = TableInfo("group_messages", _columnsGroupMessages,
            _foreignKeysGroupMessages, _indicesGroupMessages)
        val _existingGroupMessages: TableInfo = TableInfo.read(connection, "group_messages")
        if (!_infoGroupMessages.equals(_existingGroupMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_messages(nl.jalnevia.app.data.db.GroupMessageEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMessages + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMessages)
        }
        // Expected definition of group_receipts. eventId has key position 1 and member position 2,
        // giving the composite key (eventId, member).
        val _columnsGroupReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupReceipts.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupReceipts.put("member", TableInfo.Column("member", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupReceipts: TableInfo = TableInfo("group_receipts", _columnsGroupReceipts,
            _foreignKeysGroupReceipts, _indicesGroupReceipts)
        val _existingGroupReceipts: TableInfo = TableInfo.read(connection, "group_receipts")
        if (!_infoGroupReceipts.equals(_existingGroupReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_receipts(nl.jalnevia.app.data.db.GroupReceiptEntity).
              | Expected:
              |""".trimMargin() + _infoGroupReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingGroupReceipts)
        }
        // Expected definition of group_members. Positions 1 and 2 on groupId and addressName
        // reproduce PRIMARY KEY(`groupId`, `addressName`).
        val _columnsGroupMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMembers.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("addressName", TableInfo.Column("addressName", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("joinedAt", TableInfo.Column("joinedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("admissionEventId", TableInfo.Column("admissionEventId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("isAdmin", TableInfo.Column("isAdmin", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("hiddenByMe", TableInfo.Column("hiddenByMe", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMembers: TableInfo = TableInfo("group_members", _columnsGroupMembers,
            _foreignKeysGroupMembers, _indicesGroupMembers)
        val _existingGroupMembers: TableInfo = TableInfo.read(connection, "group_members")
        if (!_infoGroupMembers.equals(_existingGroupMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_members(nl.jalnevia.app.data.db.GroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMembers + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMembers)
        }
        // Expected definition of group_requests. Positions 1, 2 and 3 on groupId, addressName and
        // kind must keep the same order as the PRIMARY KEY clause.
        val _columnsGroupRequests: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupRequests.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRequests.put("addressName", TableInfo.Column("addressName", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRequests.put("kind", TableInfo.Column("kind", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRequests.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRequests.put("groupName", TableInfo.Column("groupName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRequests.put("memberInfo", TableInfo.Column("memberInfo", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRequests.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupRequests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupRequests: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupRequests: TableInfo = TableInfo("group_requests", _columnsGroupRequests,
            _foreignKeysGroupRequests, _indicesGroupRequests)
        val _existingGroupRequests: TableInfo = TableInfo.read(connection, "group_requests")
        if (!_infoGroupRequests.equals(_existingGroupRequests)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_requests(nl.jalnevia.app.data.db.GroupRequestEntity).
              | Expected:
              |""".trimMargin() + _infoGroupRequests + """
              |
              | Found:
              |""".trimMargin() + _existingGroupRequests)
        }
        // Expected definition of link_outbox. recordKey is the only key column, and kind, op and
        // linkSeq are INTEGER.
        val _columnsLinkOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLinkOutbox.put("recordKey", TableInfo.Column("recordKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkOutbox.put("linkSeq", TableInfo.Column("linkSeq", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkOutbox.put("kind", TableInfo.Column("kind", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkOutbox.put("op", TableInfo.Column("op", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkOutbox.put("json", TableInfo.Column("json", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLinkOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLinkOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLinkOutbox: TableInfo = TableInfo("link_outbox", _columnsLinkOutbox,
            _foreignKeysLinkOutbox, _indicesLinkOutbox)
        val _existingLinkOutbox: TableInfo = TableInfo.read(connection, "link_outbox")
        if (!_infoLinkOutbox.equals(_existingLinkOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |link_outbox(nl.jalnevia.app.data.db.LinkOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoLinkOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingLinkOutbox)
        }
        // Expected definition of link_baseline: a TEXT key and a NOT NULL TEXT hash.
        val _columnsLinkBaseline: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLinkBaseline.put("recordKey", TableInfo.Column("recordKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkBaseline.put("hash", TableInfo.Column("hash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLinkBaseline: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLinkBaseline: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLinkBaseline: TableInfo = TableInfo("link_baseline", _columnsLinkBaseline,
            _foreignKeysLinkBaseline, _indicesLinkBaseline)
        val _existingLinkBaseline: TableInfo = TableInfo.read(connection, "link_baseline")
        if (!_infoLinkBaseline.equals(_existingLinkBaseline)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |link_baseline(nl.jalnevia.app.data.db.LinkBaselineEntity).
              | Expected:
              |""".trimMargin() + _infoLinkBaseline + """
              |
              | Found:
              |""".trimMargin() + _existingLinkBaseline)
        }
        // Reached only after all eleven tables match, so the result is valid and carries no
        // message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches exactly the eleven names listed, so a table left off this list never
   * notifies observers. Both maps are empty because no full-text shadow tables or views are
   * declared.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts", "messages",
        "pending_outgoing", "groups", "group_events", "group_messages", "group_receipts",
        "group_members", "group_requests", "link_outbox", "link_baseline")
  }

  /**
   * Deletes all rows from the eleven tables while keeping the schema. The false argument states
   * that the tables have no foreign keys, which matches the empty foreign-key sets in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "contacts", "messages", "pending_outgoing", "groups", "group_events",
        "group_messages", "group_receipts", "group_members", "group_requests", "link_outbox",
        "link_baseline")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so Room
   * can check per DAO that those converters are available.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingOutgoingDao::class, PendingOutgoingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LinkDao::class, LinkDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared. The empty set means Room needs no spec instances from
   * the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The empty list means Room gets no automatic migrations from this class. Upgrades to version 23
   * depend on whatever migrations the database builder is given.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds the DAO through the lazy field, and every later call returns that same
   * instance. The other four accessors behave the same way.
   */
  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun pendingOutgoingDao(): PendingOutgoingDao = _pendingOutgoingDao.value

  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun linkDao(): LinkDao = _linkDao.value
}
