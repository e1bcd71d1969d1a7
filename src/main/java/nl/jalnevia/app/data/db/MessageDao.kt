package nl.jalnevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /**
     * rowid breaks ties between equal sentAt values, keeping messages with the same timestamp in
     * insertion order.
     */
    @Query("SELECT * FROM messages ORDER BY sentAt ASC, rowid ASC")
    suspend fun getAll(): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE contactAddressName = :contactAddressName ORDER BY sentAt ASC, rowid ASC")
    fun observeForContact(contactAddressName: String): Flow<List<MessageEntity>>

    /** The most recent message of each contact. */
    @Query(
        "SELECT * FROM messages m WHERE rowid = (SELECT rowid FROM messages" +
            " WHERE contactAddressName = m.contactAddressName ORDER BY sentAt DESC, rowid DESC LIMIT 1)",
    )
    /**
     * The rowid DESC tie-break makes the subquery pick exactly one row per contact, even when two
     * messages share the latest sentAt.
     */
    fun observeLatestPerContact(): Flow<List<MessageEntity>>

    /** Emits a value whenever any row in the messages table is inserted, updated, or deleted. */
    @Query("SELECT COUNT(*) FROM messages")
    fun observeChanges(): Flow<Int>


    @Query("SELECT COUNT(*) FROM messages")
    suspend fun count(): Int

    /**
     * A row whose key already exists is dropped silently and the stored row is kept unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: MessageEntity)

    /** Bulk insert; ignores rows that already exist. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(messages: List<MessageEntity>)

    /**
     * Returns null when no message has this id.
     */
    @Query("SELECT * FROM messages WHERE messageId = :messageId LIMIT 1")
    suspend fun getByMessageId(messageId: String): MessageEntity?

    @Query("DELETE FROM messages WHERE contactAddressName = :contactAddressName")
    suspend fun deleteForContact(contactAddressName: String)

    /** Wipe the entire message log. */
    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    /**
     * Apply a transferred file's status. Guarded by `fileId IS NOT NULL` so it can never alter a
     * text row. CANCELLED is terminal: a status update carrying it is ignored, and a row already
     * CANCELLED is never changed again.
     */
    @Query(
        "UPDATE messages SET fileStatus = :status" +
            " WHERE messageId = :messageId AND fileId IS NOT NULL" +
            " AND :status != 'CANCELLED' AND COALESCE(fileStatus, '') != 'CANCELLED'",
    )
    /**
     * COALESCE makes a NULL fileStatus compare as not cancelled, so such rows can still receive a
     * first status.
     */
    suspend fun updateFileStatus(messageId: String, status: FileMessageStatus)

    /** Marks every file still in `SENDING` as `UNSENT`. */
    @Query("UPDATE messages SET fileStatus = 'UNSENT' WHERE fileStatus = 'SENDING'")
    suspend fun failStuckSendingFiles()

    /**
     * Mark the given outgoing messages to [contactAddressName] as READ and stamp [readAt].
     */
    @Query("""
        UPDATE messages
        SET deliveryStatus = 'READ', readAt = :readAt
        WHERE messageId IN (:messageIds)
          AND direction = 'OUT'
          AND deliveryStatus IN ('DELIVERED', 'ENCRYPTED', 'SENDING', 'UNSENT')
          AND contactAddressName = :contactAddressName
    """)
    /**
     * READ is not in the allowed statuses, so a message already read keeps its first readAt. The
     * contact filter leaves ids belonging to other contacts untouched.
     */
    suspend fun markOutgoingRead(
        contactAddressName: String,
        messageIds: List<String>,
        readAt: Long,
    )

    /** Mark the given unread incoming messages as read at [readAt]. */
    @Query("UPDATE messages SET isRead = 1, readAt = :readAt WHERE messageId IN (:messageIds) AND direction = 'IN' AND isRead = 0")
    suspend fun markIncomingRead(messageIds: List<String>, readAt: Long)

    /**
     * Produces the ids that markIncomingRead expects, limited to one contact.
     */
    @Query("SELECT messageId FROM messages WHERE contactAddressName = :contactAddressName AND direction = 'IN' AND isRead = 0")
    suspend fun unreadIncomingIds(contactAddressName: String): List<String>
}
