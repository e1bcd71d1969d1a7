/*
 * Room access to the pending_outgoing table, whose rows are addressed by messageId and scheduled
 * by nextAttemptAt. Most list queries keep only rows with expired = 0, in timestamp order, so
 * markExpired hides a row without removing it, while delete and deleteAll remove it.
 */
package nl.jalnevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingOutgoingDao {
    /**
     * With REPLACE, an insert that clashes with an existing row's key or unique constraint
     * replaces that row, so calling this again overwrites the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PendingOutgoingEntity)

    @Query("SELECT * FROM pending_outgoing WHERE expired = 0 ORDER BY timestamp")
    suspend fun getAll(): List<PendingOutgoingEntity>

    /**
     * Same query as getAll, but Room emits a new list each time pending_outgoing changes.
     */
    @Query("SELECT * FROM pending_outgoing WHERE expired = 0 ORDER BY timestamp")
    fun observeAll(): Flow<List<PendingOutgoingEntity>>

    /**
     * Has no expired filter, so it also returns expired rows; gives null when no row matches.
     */
    @Query("SELECT * FROM pending_outgoing WHERE messageId = :messageId")
    suspend fun getById(messageId: String): PendingOutgoingEntity?

    @Query("SELECT * FROM pending_outgoing WHERE contactAddressName = :contactAddressName AND expired = 0 ORDER BY timestamp")
    suspend fun getForContact(contactAddressName: String): List<PendingOutgoingEntity>

    @Query("SELECT * FROM pending_outgoing WHERE contactAddressName = :contactAddressName AND expired = 0 ORDER BY timestamp")
    fun observeForContact(contactAddressName: String): Flow<List<PendingOutgoingEntity>>

    /**
     * Only nextAttemptAt changes; an unknown messageId updates nothing.
     */
    @Query("UPDATE pending_outgoing SET nextAttemptAt = :nextAttemptAt WHERE messageId = :messageId")
    suspend fun updateNextAttempt(messageId: String, nextAttemptAt: Long)

    /**
     * The row stays stored but is hidden from all queries that filter on expired = 0.
     */
    @Query("UPDATE pending_outgoing SET expired = 1 WHERE messageId = :messageId")
    suspend fun markExpired(messageId: String)

    @Query("DELETE FROM pending_outgoing WHERE messageId = :messageId")
    suspend fun delete(messageId: String)

    /**
     * Also removes expired rows.
     */
    @Query("DELETE FROM pending_outgoing")
    suspend fun deleteAll()

    /** Verwijder alle pending-rijen voor een contact. */
    @Query("DELETE FROM pending_outgoing WHERE contactAddressName = :contactAddressName")
    suspend fun deleteForContact(contactAddressName: String)

    /**
     * Verwijder alle rijen van een contact waarvan de messageId met `prefix` begint.
     */
    @Query("DELETE FROM pending_outgoing WHERE contactAddressName = :contactAddressName AND SUBSTR(messageId, 1, LENGTH(:prefix)) = :prefix")
    suspend fun deleteGroupDeliveries(prefix: String, contactAddressName: String?)

    /** Alle contactnamen met minimaal één niet-verlopen pending-bericht. */
    @Query("SELECT DISTINCT contactAddressName FROM pending_outgoing WHERE expired = 0")
    suspend fun contactsWithPending(): List<String>
}
