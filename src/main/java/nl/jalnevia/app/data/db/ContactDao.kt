package nl.jalnevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * The Flow emits the full list again whenever the contacts table changes.
     */
    @Query("SELECT * FROM contacts")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts")
    suspend fun getAll(): List<ContactEntity>

    /**
     * Returns null when no contact has this addressName.
     */
    @Query("SELECT * FROM contacts WHERE addressName = :addressName")
    suspend fun getByAddressName(addressName: String): ContactEntity?

    @Query("SELECT COUNT(*) FROM contacts")
    suspend fun count(): Int

    /** Mark a contact as having successfully connected at least once. */
    @Query("UPDATE contacts SET hasConnected = 1 WHERE addressName = :addressName")
    suspend fun setHasConnected(addressName: String)

    /**
     * Like every update here, this matches on addressName; an unknown name changes no row and
     * raises no error.
     */
    @Query("UPDATE contacts SET lastReadTimestamp = :timestamp WHERE addressName = :addressName")
    suspend fun setLastReadTimestamp(addressName: String, timestamp: Long)

    /**
     * A null displayName stores NULL in the column.
     */
    @Query("UPDATE contacts SET displayName = :displayName WHERE addressName = :addressName")
    suspend fun setDisplayName(addressName: String, displayName: String?)

    @Query("UPDATE contacts SET isFavorite = :favorite WHERE addressName = :addressName")
    suspend fun setFavorite(addressName: String, favorite: Boolean)

    @Query("UPDATE contacts SET profilePicturePath = :path WHERE addressName = :addressName")
    suspend fun setProfilePicturePath(addressName: String, path: String?)

    /**
     * REPLACE overwrites the whole row, so values set by the update queries below (push fields,
     * flags, install data) are lost unless the passed entity carries them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact: ContactEntity)

    /** Bulk insert; skips any entry that already exists (never overwrites). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(contacts: List<ContactEntity>)

    @Query("DELETE FROM contacts WHERE addressName = :addressName")
    suspend fun delete(addressName: String)

    @Query("DELETE FROM contacts")
    suspend fun deleteAll()

    @Query("UPDATE contacts SET isBlocked = :blocked WHERE addressName = :addressName")
    suspend fun setBlocked(addressName: String, blocked: Boolean)

    /** Marks a contact as group-only or clears that status. */
    @Query("UPDATE contacts SET groupOnly = :groupOnly WHERE addressName = :addressName")
    suspend fun setGroupOnly(addressName: String, groupOnly: Boolean)

    /** Store this contact's push-registration payload. */
    @Query(
        "UPDATE contacts SET pushEndpoint = :endpoint, pushPubKey = :pubKey, pushAuth = :auth " +
            "WHERE addressName = :addressName",
    )
    /**
     * All three fields are written in one statement, so a contact never holds a mix of old and new
     * registration values.
     */
    suspend fun setPushRegistration(
        addressName: String,
        endpoint: String,
        pubKey: String,
        auth: String,
    )

    /** Record when a push announce to this contact was last attempted. */
    @Query("UPDATE contacts SET pushAnnounceAttemptedAt = :now WHERE addressName = :addressName")
    suspend fun setPushAnnounceAttempted(addressName: String, now: Long)

    /** Mark every contact as having a push announce pending since [now]. */
    @Query("UPDATE contacts SET pushAnnouncePendingSince = :now")
    suspend fun markPushAnnouncePending(now: Long)

    /** Clear the pending push announce for this contact. */
    @Query("UPDATE contacts SET pushAnnouncePendingSince = NULL WHERE addressName = :addressName")
    suspend fun clearPushAnnouncePending(addressName: String)

    /** Debug hook: moves the stored push announce times back by [byMillis] ms. */
    @Query(
        """
        UPDATE contacts
        SET pushAnnounceAttemptedAt = pushAnnounceAttemptedAt - :byMillis,
            pushAnnouncePendingSince = pushAnnouncePendingSince - :byMillis
        """,
    )
    /**
     * Subtracting from a NULL column yields NULL, so contacts without a recorded time stay unset.
     */
    suspend fun debugShiftPushAnnounceTimes(byMillis: Long)

    /**
     * Mark this contact's stored push endpoint as gone.
     *
     * @param endpoint the endpoint that went gone.
     */
    @Query("UPDATE contacts SET pushGoneEndpoint = :endpoint WHERE addressName = :addressName")
    suspend fun setPushGoneEndpoint(addressName: String, endpoint: String)

    /** Lift the gone-endpoint mark. */
    @Query("UPDATE contacts SET pushGoneEndpoint = NULL WHERE addressName = :addressName")
    suspend fun clearPushGoneEndpoint(addressName: String)

    /**
     * Passing null clears the block.
     */
    @Query("UPDATE contacts SET ntfyQuotaBlockedUntil = :until WHERE addressName = :addressName")
    suspend fun setNtfyQuotaBlockedUntil(addressName: String, until: Long?)

    /** Promote a contact to confirmed. */
    @Query("UPDATE contacts SET confirmed = 1 WHERE addressName = :addressName")
    suspend fun confirm(addressName: String)

    /** Record the peer's current install id, its restore time and the signature over it. */
    @Query(
        "UPDATE contacts SET peerInstallId = :installId, peerInstallRestoredAt = :restoredAt, peerInstallSignature = :signature " +
            "WHERE addressName = :addressName",
    )
    suspend fun setPeerInstall(addressName: String, installId: String, restoredAt: Long, signature: ByteArray)
}
