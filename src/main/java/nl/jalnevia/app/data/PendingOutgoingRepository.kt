package nl.jalnevia.app.data

import kotlinx.coroutines.flow.Flow
import nl.jalnevia.app.data.db.PendingOutgoingDao
import nl.jalnevia.app.data.db.PendingOutgoingEntity
import nl.jalnevia.app.data.db.PendingOutgoingKind

/**
 * Store-then-send queue for outgoing messages ([PendingOutgoingEntity]).
 */
class PendingOutgoingRepository(private val dao: PendingOutgoingDao) {

    /** Live stream of staged messages for this contact. */
    fun observeForContact(contactAddressName: String): Flow<List<PendingOutgoingEntity>> =
        dao.observeForContact(contactAddressName)

    /** Live stream of the staging queue. */
    fun observeAll(): Flow<List<PendingOutgoingEntity>> = dao.observeAll()

    /**
     * Stages a not-yet-delivered message for resending, stamped with the current time as
     * its staging time.
     */
    suspend fun stage(
        contactAddressName: String,
        messageId: String,
        timestamp: Long,
        text: String,
        nextAttemptAt: Long,
        kind: PendingOutgoingKind = PendingOutgoingKind.CHAT,
    ) {
        // Staging an existing messageId again replaces that row, which resets createdAt to now and
        // overwrites text, kind and nextAttemptAt.
        dao.upsert(
            PendingOutgoingEntity(
                messageId = messageId,
                contactAddressName = contactAddressName,
                text = text,
                timestamp = timestamp,
                createdAt = System.currentTimeMillis(),
                nextAttemptAt = nextAttemptAt,
                kind = kind,
            )
        )
    }

    /** Snapshot of the entire staging queue. */
    suspend fun getAll(): List<PendingOutgoingEntity> = dao.getAll()

    /**
     * Only nextAttemptAt changes here; stagedAt keeps its first value.
     */
    suspend fun updateNextAttempt(messageId: String, nextAttemptAt: Long) =
        dao.updateNextAttempt(messageId, nextAttemptAt)

    /** Marks the staged message as expired without deleting the row. */
    suspend fun markExpired(messageId: String) = dao.markExpired(messageId)

    /** Deletes the staging row on confirmed delivery. */
    suspend fun delivered(messageId: String) = dao.delete(messageId)

    /**
     * Cancels a staged message by deleting its row.
     */
    suspend fun cancel(messageId: String) = dao.delete(messageId)

    /** All staged rows for one contact. */
    suspend fun getForContact(contactAddressName: String): List<PendingOutgoingEntity> =
        dao.getForContact(contactAddressName)

    /** Deletes every staged row for this contact. */
    suspend fun deleteForContact(contactAddressName: String) = dao.deleteForContact(contactAddressName)

    /** Looks up a staged row by its message id. */
    suspend fun getById(messageId: String): PendingOutgoingEntity? = dao.getById(messageId)

    /**
     * Deletes the staged deliveries of one group, matched by the `g:groupId:` prefix,
     * optionally limited to one contact.
     * See [PendingOutgoingDao.deleteGroupDeliveries] for the full semantics.
     */
    suspend fun deleteGroupDeliveries(groupId: String, contactAddressName: String? = null) {
        // The trailing colon keeps groups apart. For groupId "7" the prefix is "g:7:", which does
        // not match ids starting "g:70:". A null contact means no per-contact limit.
        dao.deleteGroupDeliveries("g:$groupId:", contactAddressName)
    }

    /** All contact address-names that have pending rows. */
    suspend fun contactsWithPending(): List<String> = dao.contactsWithPending()
}
