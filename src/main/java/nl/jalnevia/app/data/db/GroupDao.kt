/*
 * Room DAO for the group tables: groups, members, events, stream sequence map, messages, receipts,
 * invite requests and a per-member activity watermark. Methods returning Flow re-emit whenever
 * Room sees their tables change, while suspend methods run a single read or write. Events share
 * one table and are split by seq: rows with a NULL seq are state events and rows with a seq are
 * stream events. Single-table deletes are combined in wipeAll, which clears six tables inside one
 * transaction.
 */
package nl.jalnevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation from the annotated queries; SQL table and column names must
 * match the entities.
 */
@Dao
interface GroupDao {

    // --- Groups ---------------------------------------------------------

    // Ordered by creation time (newest first), never by activity, so the
    // list order only changes when a group is created or deleted.
    @Query("SELECT * FROM groups WHERE hidden = 0 ORDER BY created_at DESC, group_id DESC")
    fun observeVisibleGroups(): Flow<List<GroupEntity>>

    /**
     * Unlike observeVisibleGroups, this ignores the hidden flag, and it emits null once the group
     * row is gone.
     */
    @Query("SELECT * FROM groups WHERE group_id = :groupId")
    fun observeGroup(groupId: String): Flow<GroupEntity?>

    /**
     * Returns null when no group has this id.
     */
    @Query("SELECT * FROM groups WHERE group_id = :groupId")
    suspend fun getGroup(groupId: String): GroupEntity?

    @Query("SELECT * FROM groups")
    suspend fun getAllGroups(): List<GroupEntity>

    /**
     * REPLACE swaps in the whole row, so every column takes the passed entity's value, including
     * fields the single-column setters below may have changed since the entity was read.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGroup(group: GroupEntity)

    /**
     * An UPDATE that matches no group id changes nothing and does not fail.
     */
    @Query("UPDATE groups SET last_sync_at = :at WHERE group_id = :groupId")
    suspend fun setLastSyncAt(groupId: String, at: Long)

    /**
     * Passing null clears the stored picture path.
     */
    @Query("UPDATE groups SET picture_path = :path WHERE group_id = :groupId")
    suspend fun setPicturePath(groupId: String, path: String?)

    @Query("UPDATE groups SET muted = :muted WHERE group_id = :groupId")
    suspend fun setMuted(groupId: String, muted: Boolean)

    @Query("UPDATE groups SET last_read_at = :at WHERE group_id = :groupId")
    suspend fun setLastReadAt(groupId: String, at: Long)

    /**
     * Touches only the groups table; members, events, messages, receipts and requests have their
     * own per-group deletes below.
     */
    @Query("DELETE FROM groups WHERE group_id = :groupId")
    suspend fun deleteGroup(groupId: String)

    // --- Members --------------------------------------------------------

    @Query(
        """
        SELECT * FROM group_members
        WHERE group_id = :groupId
        ORDER BY added_at ASC, address_name ASC
        """,
    )
    /**
     * The address_name tiebreak keeps the order stable for members added at the same instant.
     */
    fun observeMembers(groupId: String): Flow<List<GroupMemberEntity>>

    // Every member row of every group.
    @Query("SELECT * FROM group_members")
    fun observeAllMembers(): Flow<List<GroupMemberEntity>>

    /**
     * One-shot snapshot of all memberships, without ordering.
     */
    @Query("SELECT * FROM group_members")
    suspend fun getAllMembers(): List<GroupMemberEntity>

    // All memberships of one contact.
    @Query("SELECT * FROM group_members WHERE address_name = :addressName")
    suspend fun getMemberships(addressName: String): List<GroupMemberEntity>

    /**
     * Unordered, unlike observeMembers.
     */
    @Query("SELECT * FROM group_members WHERE group_id = :groupId")
    suspend fun getMembers(groupId: String): List<GroupMemberEntity>

    /**
     * Each row replaces any existing row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMembers(members: List<GroupMemberEntity>)

    @Query(
        """
        UPDATE group_members SET hidden = :hidden
        WHERE group_id = :groupId AND address_name = :addressName
        """,
    )
    /**
     * Updates one member row; if the pair does not exist, nothing changes.
     */
    suspend fun setMemberHidden(groupId: String, addressName: String, hidden: Boolean)

    @Query("DELETE FROM group_members WHERE group_id = :groupId")
    suspend fun deleteMembers(groupId: String)

    /**
     * Removes every member of the group whose address is not in keep; e.g. members a, b, c with
     * keep [a, b] leaves a and b.
     */
    @Query("DELETE FROM group_members WHERE group_id = :groupId AND address_name NOT IN (:keep)")
    suspend fun deleteMembersExcept(groupId: String, keep: List<String>)

    // --- State events ---------------------------------------------------

    @Query(
        "SELECT * FROM group_events WHERE group_id = :groupId AND seq IS NULL ORDER BY ts, event_id",
    )
    /**
     * ts then event_id gives a fixed order even when two state events share a timestamp.
     */
    suspend fun getStateEvents(groupId: String): List<GroupEventEntity>

    @Query(
        "SELECT * FROM group_events WHERE group_id = :groupId AND seq IS NOT NULL " +
            "AND (:since IS NULL OR ts > :since) ORDER BY ts, event_id",
    )
    /**
     * The ts comparison is strict: with since = 100, an event at ts 100 is skipped and one at 101
     * is returned.
     */
    suspend fun getStreamEventsSince(groupId: String, since: Long): List<GroupEventEntity>

    // Drops stream rows (timestamps + signatures) at or before the given point.
    @Query("DELETE FROM group_events WHERE seq IS NOT NULL AND ts <= :before")
    suspend fun purgeStreamEvents(before: Long)

    /**
     * Returns a row count rather than a boolean; 0 means no event with this id is stored.
     */
    @Query("SELECT COUNT(*) FROM group_events WHERE event_id = :eventId")
    suspend fun hasEvent(eventId: String): Int

    /** @return the rowid of the inserted event. */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertEvent(event: GroupEventEntity): Long

    /** Highest per-(group, author) sequence number stored. */
    @Query("SELECT MAX(seq) FROM group_events WHERE group_id = :groupId AND author = :author")
    suspend fun maxSeqOf(groupId: String, author: String): Long?

    /** Time of the author's latest stream event in the group. */
    @Query(
        "SELECT MAX(ts) FROM group_events WHERE group_id = :groupId " +
            "AND author = :author AND seq IS NOT NULL",
    )
    /**
     * Only stream events count here; state events have a NULL seq and are excluded, and null is
     * returned when the author has none.
     */
    suspend fun lastEventAt(groupId: String, author: String): Long?

    // --- Sequence maps --------------------------------------------------

    @Query("SELECT author, seq FROM group_stream_seq WHERE group_id = :groupId")
    suspend fun getStreamSeqs(groupId: String): List<GroupAuthorSeq>

    // --- Messages -------------------------------------------------------

    @Query(
        """
        SELECT * FROM group_messages
        WHERE group_id = :groupId ORDER BY timestamp, id
        """,
    )
    /**
     * SQLite sorts NULL timestamps before all others in ascending order; id breaks ties between
     * equal timestamps.
     */
    fun observeMessages(groupId: String): Flow<List<GroupMessageEntity>>

    /**
     * Snapshot of every message in every group.
     */
    @Query("SELECT * FROM group_messages")
    suspend fun getAllMessages(): List<GroupMessageEntity>

    /**
     * Default conflict strategy aborts, so a duplicate key throws; the returned value is the new
     * rowid.
     */
    @Insert
    suspend fun insertMessage(message: GroupMessageEntity): Long

    // --- Receipts -------------------------------------------------------

    @Query(
        "SELECT COUNT(DISTINCT recipient) AS count, status FROM group_receipts " +
            "WHERE group_id = :groupId GROUP BY status",
    )
    /**
     * Counts distinct recipients per status, so a recipient with rows in two statuses is counted
     * once under each.
     */
    fun observeReceiptCounts(groupId: String): Flow<List<GroupReceiptCount>>

    /**
     * A receipt with an existing key overwrites the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReceipt(receipt: GroupReceiptEntity)

    /**
     * All receipts of one group, unordered.
     */
    @Query("SELECT * FROM group_receipts WHERE group_id = :groupId")
    suspend fun getReceipts(groupId: String): List<GroupReceiptEntity>

    /**
     * Snapshot of every receipt in every group.
     */
    @Query("SELECT * FROM group_receipts")
    suspend fun getAllReceipts(): List<GroupReceiptEntity>

    // --- Invite requests ------------------------------------------------

    @Query(
        "SELECT * FROM group_requests WHERE direction = 'in' ORDER BY created_at DESC, group_id DESC",
    )
    /**
     * Only incoming requests; newest first, with group_id breaking ties.
     */
    fun observeRequests(): Flow<List<GroupRequestEntity>>

    @Query(
        "SELECT * FROM group_requests WHERE (group_id = :groupId OR :groupId IS NULL) " +
            "AND address_name = :addressName AND kind = :kind",
    )
    /**
     * Matches group, address and kind; if several rows match, Room returns the first one.
     */
    suspend fun getRequest(
        groupId: String,
        addressName: String,
        kind: GroupRequestKind,
    ): GroupRequestEntity?

    @Query("SELECT * FROM group_requests")
    suspend fun getAllRequests(): List<GroupRequestEntity>

    /**
     * Replaces an existing request with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRequest(request: GroupRequestEntity)

    @Query(
        "DELETE FROM group_requests WHERE (group_id = :groupId OR :groupId IS NULL) " +
            "AND address_name = :addressName AND kind = :kind",
    )
    /**
     * Uses the same group, address and kind filter as getRequest.
     */
    suspend fun deleteRequest(groupId: String, addressName: String, kind: GroupRequestKind)

    // --- Panic wipe -----------------------------------------------------

    @Query("DELETE FROM groups")
    suspend fun deleteAllGroups()

    /**
     * Clears events of every group, both state and stream rows.
     */
    @Query("DELETE FROM group_events")
    suspend fun deleteAllEvents()

    @Query("DELETE FROM group_messages")
    suspend fun deleteAllMessages()

    @Query("DELETE FROM group_receipts")
    suspend fun deleteAllReceipts()

    @Query("DELETE FROM group_members")
    suspend fun deleteAllMembers()

    @Query("DELETE FROM group_requests")
    suspend fun deleteAllRequests()

    /**
     * Deletes every request of the group, regardless of direction or kind.
     */
    @Query("DELETE FROM group_requests WHERE group_id = :groupId")
    suspend fun deleteRequests(groupId: String)

    // Per-group room reset: events, messages and receipts of one group.
    @Query("DELETE FROM group_events WHERE group_id = :groupId")
    suspend fun deleteEvents(groupId: String)

    /**
     * Deletes only events whose id is in the list; ids not present are ignored.
     */
    @Query("DELETE FROM group_events WHERE event_id IN (:eventIds)")
    suspend fun deleteEventsById(eventIds: List<String>)

    @Query("DELETE FROM group_messages WHERE group_id = :groupId")
    suspend fun deleteMessages(groupId: String)

    @Query("DELETE FROM group_receipts WHERE group_id = :groupId")
    suspend fun deleteReceipts(groupId: String)

    @Transaction
    suspend fun wipeAll() {
        deleteAllGroups()
        deleteAllEvents()
        deleteAllMessages()
        deleteAllReceipts()
        deleteAllMembers()
        deleteAllRequests()
    }

    // Emits whenever the groups table changes.
    @Query("SELECT max(_id) FROM groups")
    fun observeChanges(): Flow<Int?>

    // --- New-message notifications: notifiable-group activity -----------

    // Newest incoming text message per group, grouped by the message's own
    // group_id rather than joined against the groups table.
    @Query(
        """
        SELECT group_id,
               MAX(COALESCE(timestamp, 253402300799999)) AS newest
        FROM group_messages
        WHERE kind = 'text'
          AND direction = 'in'
        GROUP BY group_id
        """,
    )
    /**
     * COALESCE substitutes a fixed large constant for a NULL timestamp, so a text message without
     * a timestamp raises the group's newest to that constant instead of being ignored by MAX;
     * groups with no incoming text messages produce no row.
     */
    fun observeLatestMessages(): Flow<List<GroupLatestMessage>>

    // --- Per-group activity watermark -----------------------------------

    @Query(
        "INSERT OR IGNORE INTO group_member_activity (group_id, address_name, last_seen_at) " +
            "VALUES (:groupId, :addressName, :at)",
    )
    /**
     * INSERT OR IGNORE leaves an existing row untouched when the insert would break a uniqueness
     * constraint, so an earlier last_seen_at is kept.
     */
    suspend fun noteSeenIn(groupId: String, addressName: String, at: Long)

    /**
     * No group filter: every activity row of this address is set to at, e.g. a contact in groups A
     * and B gets both rows updated.
     */
    @Query("UPDATE group_member_activity SET last_seen_at = :at WHERE address_name = :addressName")
    suspend fun noteSeen(addressName: String, at: Long)
}
