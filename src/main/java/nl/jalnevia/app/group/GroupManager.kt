package nl.jalnevia.app.group

import android.content.Context
import java.util.Collections
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.GroupLatestMessage
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.data.db.GroupMessageEntity
import nl.jalnevia.app.data.db.GroupReceiptCount
import nl.jalnevia.app.data.db.GroupRequestEntity
import nl.jalnevia.app.data.db.GroupStatus
import org.signal.libsignal.protocol.ecc.ECPrivateKey

class GroupManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val dao: GroupDao,
    private val contactRepository: ContactRepository,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
    private val identityRepository: IdentityRepository,
    private val host: Host
) {
    /** Side effects and lookups the manager needs from the service. */
    interface Host {
        val myAddress: String
        fun selfIdentity(): PairingIdentity
        fun signingKey(): ECPrivateKey
        /** Direct (pairwise) envelope path. */
        fun sendDirect(addressName: String, envelope: MessageEnvelope): Boolean
        /** Starts delivery towards the given addresses. */
        fun startDelivery(addressNames: List<String>)
        /** A piece of system chatter to show to the user. */
        fun notice(text: String)
        /** Requests a member's profile picture. */
        fun requestProfilePicture(addressName: String)
    }

    companion object {
        /**
         * 604800000 ms is 7 × 86400000, seven days.
         */
        private const val ABSENCE_GRACE_MS = 604800000L
        /**
         * 86400000 ms is one day.
         */
        private const val ADMIN_PRESENCE_INTERVAL_MS = 86400000L
        const val DAY_MS = 86400000L
        /**
         * 15000 ms is 15 seconds.
         */
        private const val FIRST_RETRY_MS = 15000L
        /**
         * 43200000 ms is 12 hours, half of DAY_MS.
         */
        private const val FOREGROUND_SYNC_INTERVAL_MS = 43200000L
        private const val HOUR_MS = 3600000L
        /**
         * 2592000000 ms is 30 × 86400000, thirty days.
         */
        const val INACTIVITY_MS = 2592000000L
        private const val MAX_BATCH_BYTES = 48000
        const val MAX_DESCRIPTION = 500
        const val MAX_MESSAGE = 4000
        const val MAX_NAME = 60
        /**
         * Seven days, the same span as ABSENCE_GRACE_MS.
         */
        private const val MEMBER_PING_INTERVAL_MS = 604800000L
        private const val PICTURE_SIZE = 256
        /**
         * Thirty days, the same span as INACTIVITY_MS.
         */
        const val RETENTION_MS = 2592000000L
        /**
         * 600000 ms is ten minutes.
         */
        private const val STATE_REQUEST_INTERVAL_MS = 600000L
        /**
         * One day; this is longer than the ten-minute request interval.
         */
        private const val STATE_REQUEST_VALID_MS = 86400000L
        /**
         * 120000 ms is two minutes.
         */
        private const val SYNC_MIN_INTERVAL_MS = 120000L
        private const val TAG = "GroupManager"

        /** Moment (epoch ms) at which the group's lifetime runs out. */
        fun lifetimeEnd(group: GroupEntity): Long =
            group.createdAt + group.lifetimeDays * DAY_MS

        /** Moment (epoch ms) after which the admin counts as absent. */
        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * DAY_MS
    }

    /**
     * A coroutine Mutex is not reentrant, so code that already holds it must not call withLock on
     * it again.
     */
    private val lock = Mutex()

    /** The group whose chat is on screen, or null. */
    @Volatile var visibleGroupId: String? = null

    private val stateRequested = mutableMapOf<String, Long>()

    private val lastSyncRequestAt = mutableMapOf<String, Long>()

    /** Addresses whose picture was already requested. */
    private val pictureRequested = mutableSetOf<String>()

    /**
     * The LinkedHashSet keeps insertion order, and the wrapper guards single calls; iterating
     * still needs a synchronized block on the set.
     */
    private val debugSkipRecipients: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    fun observeGroups(): Flow<List<GroupEntity>> = dao.observeVisibleGroups()
    fun observeGroup(groupId: String): Flow<GroupEntity?> = dao.observeGroup(groupId)
    fun observeLatestMessages(): Flow<List<GroupLatestMessage>> = dao.observeLatestMessages()
    fun observeMessages(groupId: String): Flow<List<GroupMessageEntity>> = dao.observeMessages(groupId)
    fun observeMembers(groupId: String): Flow<List<GroupMemberEntity>> = dao.observeMembers(groupId)
    /** All members of all groups. */
    fun observeAllMembers(): Flow<List<GroupMemberEntity>> = dao.observeAllMembers()
    fun observeReceiptCounts(groupId: String): Flow<List<GroupReceiptCount>> = dao.observeReceiptCounts(groupId)
    fun observeRequests(): Flow<List<GroupRequestEntity>> = dao.observeRequests()

    suspend fun qrContent(groupId: String): GroupQr.Content? {
        // A missing group and a group that is not ACTIVE both give null, so no QR is made for
        // ended groups.
        val group = dao.getGroup(groupId)?.takeIf { it.status == GroupStatus.ACTIVE } ?: return null
        return GroupQr.Content(groupId, group.secretHex, group.name, host.selfIdentity())
    }

    /**
     * Group id that explains why we know this address: only for unknown or group-only
     * contacts, first by membership, then by a live group joined via that address.
     */
    suspend fun signalHintFor(addressName: String): String? {
        val contact = contactRepository.getByAddressName(addressName)
        // A full contact needs no group hint.
        if (contact != null && !contact.groupOnly) return null
        dao.getMemberships(addressName).firstOrNull()?.let { return it.groupId }
        return dao.getAllGroups()
            .firstOrNull { it.joinViaAddressName == addressName && !it.status.isEnded }
            ?.groupId
    }

    // ============================================================ create/join

    /** Creates a new active group and returns its id. */
    suspend fun createGroup(name: String, description: String, joinMode: GroupJoinMode): String = lock.withLock {
        val groupId = newId()
        val now = System.currentTimeMillis()
        // Each field is trimmed before it is cut, so leading or trailing spaces do not use up the
        // 60 or 500 character limit.
        val initial = GroupSettings(
            name.trim().take(MAX_NAME),
            description.trim().take(MAX_DESCRIPTION),
            joinMode,
            newId(),
            true,
            30,
            false,
            0
        )
        val op = GroupEvent.create(
            groupId, host.myAddress, 0L, now,
            body = GroupEvent.Body.Create(host.selfIdentity(), initial),
            signingKey = host.signingKey()
        )
        // adminLastActiveAt starts at createdAt, so absenceDeadline is now + absenceDays × DAY_MS.
        dao.upsertGroup(GroupEntity(
            groupId = groupId, status = GroupStatus.ACTIVE, name = initial.name,
            createdAt = now, adminLastActiveAt = now, lastMessageAt = now
        ))
        // The group row is written before the event, and rederive runs last, all under the lock.
        store(op)
        rederive(groupId)
        groupId
    }
}
