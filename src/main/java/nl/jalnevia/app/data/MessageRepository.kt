package nl.jalnevia.app.data

import kotlinx.coroutines.flow.Flow
import nl.jalnevia.app.data.db.CallOutcome
import nl.jalnevia.app.data.db.FileMessageStatus
import nl.jalnevia.app.data.db.MessageDao
import nl.jalnevia.app.data.db.MessageEntity
import nl.jalnevia.app.data.db.MessageKind

/**
 * Persists sent and received chat messages for a contact.
 */
class MessageRepository(private val dao: MessageDao) {

    /** Live stream of a contact's conversation (both directions). */
    fun observeForContact(contactAddressName: String): Flow<List<MessageEntity>> =
        dao.observeForContact(contactAddressName)

    /** Live stream of just the most recent message in every conversation (chat-list preview). */
    fun observeLatestPerContact(): Flow<List<MessageEntity>> = dao.observeLatestPerContact()

    /**
     * Records a plain text chat message.
     */
    suspend fun record(contactAddressName: String, text: String, outgoing: Boolean, messageId: String, timestamp: Long) {
        // Kind and the file and call columns are left out, so they take the MessageEntity
        // defaults.
        dao.insert(
            MessageEntity(
                messageId = messageId,
                contactAddressName = contactAddressName,
                text = text,
                timestamp = timestamp,
                outgoing = outgoing,
            )
        )
    }

    /**
     * Records a file message (metadata plus the local path of the stored bytes) with
     * the given status. The text stays empty.
     */
    suspend fun recordFile(
        contactAddressName: String,
        messageId: String,
        timestamp: Long,
        outgoing: Boolean,
        fileName: String,
        mimeType: String,
        fileSizeBytes: Long,
        localPath: String?,
        status: FileMessageStatus,
    ) {
        // Text is always empty for file rows. The caller picks the starting status, and later
        // changes go through updateFileStatus.
        dao.insert(
            MessageEntity(
                messageId = messageId,
                contactAddressName = contactAddressName,
                text = "",
                timestamp = timestamp,
                outgoing = outgoing,
                kind = MessageKind.FILE,
                fileName = fileName,
                mimeType = mimeType,
                fileSizeBytes = fileSizeBytes,
                localPath = localPath,
                fileStatus = status,
            )
        )
    }

    /**
     * Records a call-history entry as a MessageEntity with kind=CALL. `text` is left
     * empty; outcome/duration/video are structured columns. `callId` is stored in
     * `messageId`.
     */
    suspend fun recordCall(
        contactAddressName: String,
        callId: String,
        timestamp: Long,
        outgoing: Boolean,
        video: Boolean,
        outcome: CallOutcome,
        durationSec: Long?,
    ) {
        // The call id goes into the messageId column, so getByMessageId(callId) returns this call
        // row.
        dao.insert(
            MessageEntity(
                messageId = callId,
                contactAddressName = contactAddressName,
                text = "",
                timestamp = timestamp,
                outgoing = outgoing,
                kind = MessageKind.CALL,
                callVideo = video,
                callOutcome = outcome,
                callDurationSec = durationSec,
            )
        )
    }

    /**
     * Only the messageId selects the row. The contact is not checked.
     */
    suspend fun updateFileStatus(messageId: String, status: FileMessageStatus) =
        dao.updateFileStatus(messageId, status)

    /**
     * Marks file messages left stuck in a sending state as failed.
     * See [MessageDao.failStuckSendingFiles] for the SQL.
     */
    suspend fun failStuckSendingFiles() = dao.failStuckSendingFiles()

    /**
     * Returns null when no row has this id.
     */
    suspend fun getByMessageId(messageId: String): MessageEntity? = dao.getByMessageId(messageId)

    /**
     * Marks every unread incoming message in this conversation as read and returns
     * the ids of the messages that were unread.
     */
    suspend fun markIncomingRead(contactAddressName: String): List<String> {
        // Ids are read before the update, and only those rows are changed. A message that arrives
        // in between stays unread and is left out of the result.
        val ids = dao.unreadIncomingIds(contactAddressName)
        // One timestamp is taken for the whole call, so every chunk gets the same read time.
        // markOutgoingRead instead reads the clock once per chunk.
        val now = System.currentTimeMillis()
        // Chunk to stay below SQLite's bind-parameter limit.
        ids.chunked(500).forEach { chunk ->
            dao.markIncomingRead(chunk, now)
        }
        // If nothing was unread, this is an empty list: chunked yields no chunks and the dao
        // update never runs.
        return ids
    }

    /**
     * Flips the specified outgoing messages (by id) of this contact to read.
     */
    suspend fun markOutgoingRead(contactAddressName: String, messageIds: List<String>) {
        // Chunk to stay below SQLite's bind-parameter limit.
        messageIds.chunked(500).forEach { chunk ->
            dao.markOutgoingRead(contactAddressName, chunk, System.currentTimeMillis())
        }
    }

    /**
     * Deletes this contact's entire local conversation.
     */
    suspend fun deleteForContact(contactAddressName: String) {
        dao.deleteForContact(contactAddressName)
    }
}
