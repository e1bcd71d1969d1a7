package nl.jalnevia.app.group

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.ProfilePictureStorage
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupEventEntity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.GroupLatestMessage
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.data.db.GroupMessageEntity
import nl.jalnevia.app.data.db.GroupReceiptCount
import nl.jalnevia.app.data.db.GroupReceiptEntity
import nl.jalnevia.app.data.db.GroupRequestEntity
import nl.jalnevia.app.data.db.GroupRequestKind
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.data.db.PendingOutgoingKind
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.notifications.NotificationHelper
import org.signal.libsignal.protocol.ecc.ECPrivateKey

/**
 * Owns the group sub-protocol for one profile. State-changing operations take the mutex FIRST and
 * inside re-read the group row (TOCTOU rule).
 */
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
        const val MAX_MEMBERS = 100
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
        /** An anti-entropy answer re-sends at most this far back. */
        private const val SYNC_BACKFILL_HORIZON_MS = 30L * 24 * 3600 * 1000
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

    /**
     * Maps group id to the time, in epoch ms, we last asked for its state. It lives in memory
     * only, so it is empty after a restart.
     */
    private val stateRequested = mutableMapOf<String, Long>()

    private val lastSyncRequestAt = mutableMapOf<String, Long>()

    /** Addresses whose picture was already requested. */
    private val pictureRequested = mutableSetOf<String>()

    /**
     * Debug: addresses that group event fan-out skips.
     * The LinkedHashSet keeps insertion order, and the wrapper guards single calls; iterating
     * still needs a synchronized block on the set.
     */
    val debugSkipRecipients: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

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
            .firstOrNull { it.joinViaAddressName == addressName && !it.status.isEnded() }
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
            name.trim().takeWhole(MAX_NAME),
            description.trim().takeWhole(MAX_DESCRIPTION),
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
            createdAt = now, adminLastActiveAt = now, updatedAt = now
        ))
        // The group row is written before the event, and rederive runs last, all under the lock.
        store(op)
        rederive(groupId)
        groupId
    }

    // Each method holds the shared lock for its whole body, so joins and cancels never interleave.

    /**
     * Ask to join a group from a scanned QR: record a JOINING placeholder (with the shared secret from
     * the invite) and send the member named in the code a [GroupWire.JoinRequest] carrying our
     * self-identity.
     *
     * Returns a message for the user when the code can't be used, or null once the request is queued.
     */
    suspend fun joinFromQr(content: GroupQr.Content): String? = lock.withLock {
        if (content.member.addressName == host.myAddress) return "That's your own group code."
        val existing = dao.getGroup(content.groupId)
        // Only these three statuses block a new join. Any other existing row is replaced by the
        // JOINING placeholder below.
        if (existing != null && existing.status in listOf(GroupStatus.ACTIVE, GroupStatus.JOINING, GroupStatus.AWAITING_APPROVAL)) {
            return if (existing.status == GroupStatus.ACTIVE) "You're already in this group."
            else "You've already asked to join this group."
        }
        // Make sure the member who shared the code is known as a contact.
        contactRepository.ensureGroupMember(content.member)
        val now = System.currentTimeMillis()
        dao.upsertGroup(GroupEntity(
            groupId = content.groupId, name = content.groupName.ifBlank { "Group" },
            status = GroupStatus.JOINING, secretHex = content.secretHex,
            mySeq = existing?.mySeq ?: 0L,
            joinViaAddressName = content.member.addressName, createdAt = now,
        ))
        queue(content.groupId, listOf(content.member.addressName), GroupWire.JoinRequest(content.secretHex, host.selfIdentity()))
        return null
    }

    /**
     * Cancel a pending join (JOINING or AWAITING_APPROVAL): clear its queued outgoing work and, while
     * we're waiting for approval, send a [GroupWire.JoinCancel] to the member we asked to join through.
     * Then the row is deleted. Groups in any other state are left untouched.
     */
    suspend fun cancelJoin(groupId: String) = lock.withLock {
        val row = dao.getGroup(groupId) ?: return@withLock
        if (row.status == GroupStatus.JOINING || row.status == GroupStatus.AWAITING_APPROVAL) {
            // Queued deliveries are cleared before the JoinCancel is queued, so the cancel itself
            // is not wiped with them.
            pendingOutgoingRepository.deleteGroupDeliveries(groupId)
            if (row.status == GroupStatus.AWAITING_APPROVAL)
                // The cancel is skipped when the row has no joinViaAddressName.
                row.joinViaAddressName?.let { queue(groupId, listOf(it), GroupWire.JoinCancel) }
            dao.deleteGroup(groupId)
        }
    }

    // The shared lock serializes calls so the membership read and the request writes happen as one
    // step. Only the admin of an active group may invite; members and the caller are skipped.
    suspend fun invite(groupId: String, contactAddressNames: List<String>) = lock.withLock {
        val g = dao.getGroup(groupId)?.takeIf { it.status == GroupStatus.ACTIVE } ?: return@withLock
        if (g.adminAddressName != host.myAddress) return@withLock
        val current = dao.getMembers(groupId).map { it.addressName }.toSet()
        // Duplicate names in the input are not removed, so a repeated contact gets its request
        // written and queued twice.
        val fresh = contactAddressNames.filter { it !in current && it != host.myAddress }
        // All requests in one batch share this timestamp.
        val now = System.currentTimeMillis()
        fresh.forEach { inv ->
            dao.upsertRequest(GroupRequestEntity(groupId, inv, GroupRequestKind.INVITED, contactRepository.getByAddressName(inv)?.displayName, g.name, null, now))
        }
        // Also runs when fresh is empty.
        queue(groupId, fresh, GroupWire.Invite(g.name))
    }

    /**
     * Invite-antwoord van de genodigde. De uitnodiging wordt verwijderd; accepteren
     * maakt een JOINING-stub aan, tenzij de groep al ACTIVE is. Het antwoord gaat
     * naar de uitnodiger.
     */
    suspend fun answerInvite(groupId: String, inviter: String, accept: Boolean): Unit = lock.withLock {
        val invite = dao.getRequest(groupId, inviter, GroupRequestKind.INVITE) ?: return@withLock
        // The invite is deleted before the accept check, so an accept for an already-active group
        // consumes it without sending a reply.
        dao.deleteRequest(groupId, inviter, GroupRequestKind.INVITE)
        if (accept) {
            // Al actief lid: geen stub aanmaken en geen antwoord sturen.
            val existing = dao.getGroup(groupId)
            if (existing != null && existing.status == GroupStatus.ACTIVE) return@withLock
            // A previous mySeq is kept so a re-join does not restart the sequence at 0, but
            // createdAt is reset to now.
            dao.upsertGroup(
                GroupEntity(
                    groupId = groupId,
                    status = GroupStatus.JOINING,
                    name = invite.groupName,
                    mySeq = existing?.mySeq ?: 0L,
                    adminAddressName = inviter,
                    createdAt = System.currentTimeMillis(),
                ),
            )
        }
        // Both accept and decline send a reply to the inviter.
        queue(
            groupId,
            listOf(inviter),
            GroupWire.InviteReply(accept, host.selfIdentity()),
        )
    }

    /** Join-verzoek beantwoorden: weigeren stuurt DECLINED terug, goedkeuren laat het lid toe. */
    suspend fun answerJoinRequest(groupId: String, requester: String, approve: Boolean): Unit = lock.withLock {
        val req = dao.getRequest(groupId, requester, GroupRequestKind.JOIN_REQUEST) ?: return@withLock
        // The request is removed first, so a missing or unreadable memberInfo drops it with no
        // reply to the requester.
        dao.deleteRequest(groupId, requester, GroupRequestKind.JOIN_REQUEST)
        if (!approve) {
            queue(groupId, listOf(requester), GroupWire.JoinResult(JoinResultCode.DECLINED))
            return@withLock
        }
        val memberInfo = req.memberInfo ?: return@withLock
        // Onleesbare ledeninfo wordt stil genegeerd.
        val identity = runCatching {
            PairingCodec.decodeIdentityBinary(Base64.decode(memberInfo, Base64.NO_WRAP))
        }.getOrNull() ?: return@withLock
        admit(groupId, identity, null)
    }

    /* ── app-facing API ──
     *
     * Every mutation takes [lock] so message and member operations
     * can't interleave.
     */

    /** Admin sends a message to the whole group. */
    suspend fun sendMessage(groupId: String, text: String): Boolean = lock.withLock {
        val g = dao.getGroup(groupId)?.takeIf { it.status == GroupStatus.ACTIVE } ?: return false
        // A missing group or one that is not ACTIVE returns false, and nothing is stored or sent.
        val body = text.take(MAX_MESSAGE)
        // The truncated body (at most 4000 characters) goes into both the event and the local row,
        // so my copy matches what members receive.
        val ev = author(g, GroupEvent.Body.Message(body), stream = true)
        // My own message becomes part of the chat immediately.
        dao.insertMessage(GroupMessageEntity(ev.eventId, groupId, host.myAddress, body, ev.timestamp, outgoing = true))
        fanOut(groupId, ev)
        true
    }

    /** A member who is not the admin leaves the group: a Remove event goes
     * to the other members, then the group is ended locally. */
    suspend fun leave(groupId: String) = lock.withLock {
        val g = dao.getGroup(groupId) ?: return@withLock
        if (g.status != GroupStatus.ACTIVE) {
            // An already ended group is ended as left, without keeping anything pending.
            if (g.status.isEnded()) endGroup(g, GroupStatus.LEFT, keepPending = false, null)
            return@withLock
        }
        if (g.adminAddressName == host.myAddress) return@withLock // the admin does not leave this way
        val members = dao.getMembers(groupId)
        // The Remove event needs my admissionEventId, so without my own member row nothing is sent
        // or ended.
        val me = members.find { it.addressName == host.myAddress } ?: return@withLock
        val leave = GroupEvent.create(
            groupId, host.myAddress, 0L, System.currentTimeMillis(),
            GroupEvent.Body.Remove(-1, host.myAddress, me.admissionEventId, RemoveReason.LEFT),
            host.signingKey(),
        )
        // Sent point to point to every other member.
        val rest = members.map { it.addressName }.filter { it != host.myAddress }
        queue(groupId, rest, GroupWire.Events(listOf(leave.raw), ""))

        // The Remove is queued before the group is ended locally.
        endGroup(g, GroupStatus.LEFT, keepPending = true, null, leave)
    }

    /** Mutes or unmutes the group locally. */
    suspend fun setMuted(groupId: String, muted: Boolean) = dao.setMuted(groupId, muted)

    /** Hides or shows a member; the admin can't be hidden. */
    suspend fun setMemberHidden(groupId: String, addressName: String, hidden: Boolean) {
        // Only hiding is refused for the admin; unhiding always passes, as does any member of a
        // group that isn't found.
        if (hidden && dao.getGroup(groupId)?.adminAddressName == addressName) return
        dao.setMemberHidden(groupId, addressName, hidden)
    }

    /** Marks the group chat read (call from the UI when it opens). */
    suspend fun markRead(groupId: String) = dao.setLastReadAt(groupId, System.currentTimeMillis())

    /** Applies [change] to the settings of a group we administer and fans the
     *  result out. Name and description are trimmed and capped. Returns false
     *  when the group isn't ours to administer or has no state. */
    suspend fun updateSettings(groupId: String, change: (GroupSettings) -> GroupSettings): Boolean = lock.withLock {
        val group: GroupEntity = adminGroup(groupId) ?: return@withLock false
        val state = loadState(groupId) ?: return@withLock false
        val settings = change(state.settings).let {
            // Trimming before capping makes the limits count only kept text, so a 70-character
            // name keeps its first 60.
            it.copy(name = it.name.trim().takeWhole(MAX_NAME), description = it.description.trim().takeWhole(MAX_DESCRIPTION))
        }
        // Unchanged after trimming still counts as success, but nothing is fanned out. A name that
        // differs only in outer spaces sends no event.
        if (settings == state.settings) return@withLock true
        fanOut(groupId, author(group, GroupEvent.Body.Settings(state.adminEpoch, settings), false))
        true
    }

    /** Replaces the group's code with a fresh id. */
    suspend fun resetCode(groupId: String): Boolean =
        updateSettings(groupId) { it.copy(secretHex = newId()) }

    /** Sends a new group picture; a null or unshrinkable one goes out as empty. */
    suspend fun setPicture(groupId: String, jpeg: ByteArray?): Unit = lock.withLock {
        val group = adminGroup(groupId) ?: return@withLock
        val state = loadState(groupId) ?: return@withLock
        // Shrinking on Dispatchers.Default still holds the lock, so other group edits wait for it.
        val shrunk = jpeg?.let { withContext(Dispatchers.Default) { shrink(it) } } ?: ByteArray(0)
        fanOut(groupId, author(group, GroupEvent.Body.Picture(state.adminEpoch, shrunk), false))
    }

    /** Removes a member from the group with reason [RemoveReason.KICKED]. */
    suspend fun kick(groupId: String, addressName: String): Unit = lock.withLock {
        // kotlinx Mutex is not reentrant, so removeMember runs under this lock and must not take
        // it again.
        removeMember(groupId, addressName, RemoveReason.KICKED)
    }

    /** Admin passes admin rights to another member. */
    suspend fun handOver(groupId: String, newAdmin: String): Unit = lock.withLock {
        // Re-read inside the lock, per the TOCTOU rule. A non-admin or inactive group is ignored
        // silently.
        val group = adminGroup(groupId) ?: return@withLock
        val state = loadState(groupId) ?: return@withLock
        // Only a current member other than this client can take over.
        if (!state.isMember(newAdmin)) return@withLock
        if (newAdmin == host.myAddress) return@withLock
        // The handover carries the current admin epoch from the freshly loaded state.
        val event = author(group, GroupEvent.Body.Handover(state.adminEpoch, newAdmin), false)
        fanOut(groupId, event)
    }

    /** Admin deletes the group: `Delete` is queued to every other member, then the group is ended locally. */
    suspend fun deleteGroup(groupId: String): Unit = lock.withLock {
        val group = adminGroup(groupId) ?: return@withLock
        val state = loadState(groupId) ?: return@withLock
        // This client is excluded, so a group with no other members gives an empty recipient list.
        val recipients = state.members.keys.filter { it != host.myAddress }
        val event = GroupEvent.create(
            groupId,
            host.myAddress,
            0,
            System.currentTimeMillis(),
            GroupEvent.Body.Delete(state.adminEpoch),
            host.signingKey(),
        )
        val wire = GroupWire.Events(listOf(event.raw), "")
        queue(groupId, recipients, wire)
        // Delete is queued before the group is ended locally, so it is already in the queue for
        // the other members when local state changes.
        endGroup(group, GroupStatus.DELETED, keepPending = true, notice = null, endEvent = event)
    }

    /** The group, if it is active and this client is its admin; otherwise null. */
    private suspend fun adminGroup(groupId: String): GroupEntity? {
        val group = dao.getGroup(groupId) ?: return null
        // Both conditions must hold: the group is ACTIVE and this client is its admin.
        if (group.status != GroupStatus.ACTIVE || group.adminAddressName != host.myAddress) return null
        return group
    }

    // ---- member operations -----------------------------------------------

    /**
     * Removes [addressName] by signing a Remove control.
     * Does nothing for the own address or an address that is not a member.
     */
    private suspend fun removeMember(groupId: String, addressName: String, reason: RemoveReason) {
        val admin = adminGroup(groupId) ?: return
        val state = loadState(groupId) ?: return
        val entry = state.members[addressName] ?: return
        if (addressName == host.myAddress) return
        // The Remove references the member's own admission event id.
        val body = GroupEvent.Body.Remove(state.adminEpoch, addressName, entry.admissionEventId, reason)
        val event = author(admin, body, stream = false)
        fanOut(groupId, event, alsoTo = listOf(addressName))
    }

    // ---- admission (admin) -------------------------------------------------

    private suspend fun admit(groupId: String, member: PairingIdentity, viaSettingsEventId: String?) {
        val group = dao.getGroup(groupId) ?: return
        // Groups that are not ACTIVE ignore admissions silently.
        if (group.status != GroupStatus.ACTIVE) return
        val state = loadState(groupId) ?: return
        // Admitting an existing member is a no-op apart from re-sending the state.
        if (state.isMember(member.addressName)) {
            // Already a member: re-send the state, no events.
            sendStateTo(groupId, member.addressName)
            return
        }
        // The cap counts current members, so at 100 a joiner only gets FULL and no Admit event is
        // authored.
        if (state.members.size >= MAX_MEMBERS) {
            queue(groupId, listOf(member.addressName), GroupWire.JoinResult(JoinResultCode.FULL))
            return
        }
        // Make sure the new member is known as a group contact.
        contactRepository.ensureGroupMember(member)
        // A settings-based admission uses epoch -1 and no longer uses the current admin epoch;
        // without a settings id the field is sent as an empty string.
        val body = GroupEvent.Body.Admit(
            adminEpoch = if (viaSettingsEventId != null) -1 else state.adminEpoch,
            member = member,
            viaSettingsEventId = viaSettingsEventId ?: "",
        )
        val event = author(group, body, stream = false)
        fanOut(groupId, event, alsoTo = listOf(member.addressName))
        sendStateTo(groupId, member.addressName)
    }

    /** Sends the group's state events to [addressName] in chunks. */
    private suspend fun sendStateTo(groupId: String, addressName: String) {
        val events = dao.getStateEvents(groupId).map { it.raw }
        // Highest sequence already stored from this address in the group, or 0 when none.
        val highestSeq = dao.maxSeqOf(groupId, addressName) ?: 0L
        for (chunk in chunked(events)) {
            queue(
                groupId,
                listOf(addressName),
                GroupWire.State(chunk, highestSeq),
            )
        }
    }

    /** Handles a group envelope from [from] under [lock], then acks its delivery id. */
    fun onEnvelope(from: String, envelope: MessageEnvelope.Group) {
        scope.launch {
            // Starts true so that a failing handle() still sends the ack.
            var ack = true
            try {
                ack = lock.withLock { handle(from, envelope) }
            } catch (e: Exception) {
                // Failures are only logged; the envelope is still acked.
                Log.e(TAG, "Group message from $from failed", e)
            }
            // The ack goes out only when handle() returned true, and it is sent after the lock is
            // released.
            if (ack) {
                host.sendDirect(from, MessageEnvelope.GroupAck(envelope.deliveryId))
            }
        }
    }

    /** [from] acknowledged the outgoing group delivery [deliveryId]: mark it delivered,
     *  note [from] as seen and record receipts for our own events it carried. */
    fun onAck(from: String, deliveryId: String) {
        scope.launch {
            val msg = pendingOutgoingRepository.getById(deliveryId) ?: return@launch
            // Acks for non-group deliveries, or from anyone other than the recipient, are ignored.
            if (msg.kind != PendingOutgoingKind.GROUP || msg.contactAddressName != from) {
                return@launch
            }
            // Marked delivered before the body is decoded, so an undecodable body still counts as
            // delivered.
            pendingOutgoingRepository.delivered(deliveryId)
            dao.noteSeen(from, System.currentTimeMillis())
            // Record a receipt for each of our own type-10 events in the acknowledged envelope.
            val pending = decodePending(msg.text) ?: return@launch
            val events = runCatching { GroupWire.decode(pending.body) }.getOrNull()
                as? GroupWire.Events ?: return@launch
            // Events that fail to parse are skipped without dropping the rest.
            val parsed = events.events.mapNotNull { runCatching { GroupEvent.parse(it) }.getOrNull() }
            for (event in parsed.filter { it.author == host.myAddress && it.type == GroupEvent.TYPE_MESSAGE }) {
                dao.insertReceipt(GroupReceiptEntity(event.eventId, from))
            }
        }
    }

    /**
     * The result of folding one batch of events into a group.
     *
     * - [gap]: some events could not be applied yet.
     * - [unknownAuthor]: an event was signed by someone who is no member.
     */
    private class IngestResult(
        val gap: Boolean,
        val unknownAuthor: Boolean,
    )

    /**
     * Routes a decrypted group envelope from [from] to the handling of its wire message.
     */
    private suspend fun handle(from: String, envelope: MessageEnvelope.Group): Boolean {
        val groupId = envelope.groupId
        val wire = GroupWire.decode(envelope.body)
        val now = System.currentTimeMillis()
        /**
         * Every group envelope marks the sender as seen, even one that is then dropped, so a Ping
         * has an effect.
         */
        dao.noteSeen(from, now)
        val group = dao.getGroup(groupId)

        // --- Invitation from a known contact. ---
        if (wire is GroupWire.Invite) {
            // An invite for a group we are already active in is dropped without a trace.
            if (group == null || group.status != GroupStatus.ACTIVE) {
                val contact = contactRepository.getByAddressName(from) ?: return true
                // Contacts known only through a group, and blocked contacts, cannot invite. Their
                // invite is still consumed.
                if (contact.groupOnly || contact.isBlocked) return true
                dao.upsertRequest(
                    GroupRequestEntity(
                        groupId = groupId,
                        addressName = from,
                        kind = GroupRequestKind.INVITE,
                        displayName = contact.displayName,
                        groupName = wire.groupName,
                        memberInfo = null,
                        createdAt = now,
                    ),
                )
                NotificationHelper.notifyGroupEvent(
                    context,
                    groupId,
                    wire.groupName,
                    "${contactLabel(contact.displayName)} invited you to this group",
                )
            }
            return true
        }

        // --- Join procedure, non-member side. ---
        when (wire) {
            is GroupWire.JoinResult -> {
                // Only an answer to a join we are still waiting for counts.
                if (group == null ||
                    (group.status != GroupStatus.JOINING && group.status != GroupStatus.AWAITING_APPROVAL)
                ) {
                    return true
                }
                // Any code other than PENDING, including unknown ones, removes the local group
                // row.
                if (wire.result != JoinResultCode.PENDING) {
                    dao.deleteGroup(groupId)
                    host.notice(
                        when (wire.result) {
                            JoinResultCode.BAD_CODE -> "That group code doesn't work any more — ask for a new one."
                            JoinResultCode.FULL -> "${group.name} is full (100 members)."
                            JoinResultCode.INVITE_ONLY -> "${group.name} is invitation only — ask its admin to invite you."
                            JoinResultCode.DECLINED -> "Your request to join ${group.name} was declined."
                            else -> "Couldn't join ${group.name}."
                        },
                    )
                    return true
                }
                // Recording the responder here lets a later Gone from that address call off the
                // join.
                dao.upsertGroup(
                    group.copy(
                        status = GroupStatus.AWAITING_APPROVAL,
                        joinViaAddressName = from,
                        lastSyncAt = now,
                    ),
                )
                return true
            }

            is GroupWire.JoinRedirect -> {
                // Only a redirect from the address we asked to join through is followed.
                if (group != null && group.status == GroupStatus.JOINING && group.joinViaAddressName == from) {
                    contactRepository.ensureGroupMember(wire.admin)
                    // Retargeting the join address means only the admin can cancel the join from
                    // now on. A blank name keeps the old one.
                    dao.upsertGroup(
                        group.copy(
                            joinViaAddressName = wire.admin.addressName,
                            name = wire.groupName.ifBlank { group.name },
                            lastSyncAt = now,
                        ),
                    )
                    // Send the join request to the admin we were pointed at.
                    queue(
                        groupId,
                        listOf(wire.admin.addressName),
                        GroupWire.JoinRequest(group.secretHex, host.selfIdentity()),
                    )
                }
                return true
            }

            is GroupWire.State -> return onState(from, group, groupId, wire)

            else -> Unit
        }

        // --- Gone: the sender tells us the group is over for us. ---
        if (wire is GroupWire.Gone) {
            // Deliveries queued to the sender are dropped before any group check, so this happens
            // even for an unknown group.
            pendingOutgoingRepository.deleteGroupDeliveries(groupId, from)
            if (group == null) return true
            if (group.status == GroupStatus.JOINING || group.status == GroupStatus.AWAITING_APPROVAL) {
                // Only the address we asked to join through can call the join off.
                if (group.joinViaAddressName == from) {
                    dao.deleteGroup(groupId)
                    host.notice("Couldn't join ${group.name} — that group no longer exists.")
                }
                return true
            }
            // A Gone without an end event leaves an active group as it is.
            val endEvent = wire.endEvent ?: return true
            ingest(group, listOf(endEvent), from)
            return true
        }

        // Everything below needs a group we know.
        if (group == null) {
            // Unknown group: ask the sender for its state.
            if (wire is GroupWire.Events || wire is GroupWire.SyncRequest) {
                askForState(groupId, from)
            }
            // Only an Events batch reports false here. Every other message counts as handled.
            return wire !is GroupWire.Events
        }
        /**
         * An ended group answers every remaining message, Pings included, with Gone.
         */
        if (group.status.isEnded()) {
            // The group has ended for us: answer with Gone.
            host.sendDirect(from, MessageEnvelope.Group(UUID.randomUUID().toString(), groupId, goneFor(group).encode()))
            return true
        }
        // Only an active group handles the rest.
        if (group.status != GroupStatus.ACTIVE) return wire !is GroupWire.Events
        val state = loadState(groupId) ?: return true
        val isMember = state.isMember(from)

        when (wire) {
            is GroupWire.Events -> {
                // A sender who is neither member nor removed gets a sync request
                // instead of having the batch applied.
                if (!isMember && state.removals[from] == null) {
                    requestSync(groupId, from, false)
                    return false
                }
                val result = ingest(group, wire.events, from)
                // The sync time is set even when the batch left gaps.
                dao.setLastSyncAt(groupId, now)
                // Sync when something could not be applied or the sender's state
                // hash differs from ours.
                val current = dao.getGroup(groupId)
                if (current != null && current.status == GroupStatus.ACTIVE) {
                    val settled = !result.gap && !result.unknownAuthor &&
                        (wire.stateHash.isEmpty() || wire.stateHash == current.stateHash)
                    if (!settled) requestSync(groupId, from, false)
                }
                // This uses membership as it stood before the batch was applied.
                if (!isMember) {
                    // Tell a removed sender that they are out.
                    host.sendDirect(from, MessageEnvelope.Group(UUID.randomUUID().toString(), groupId, notMemberFor(state, from).encode()))
                }
                // Only an unknown author makes the batch report false.
                return !result.unknownAuthor
            }

            is GroupWire.SyncRequest -> {
                // A removed member is told they are not a member. A stranger instead receives our
                // own sync request.
                if (!isMember) {
                    if (state.removals[from] != null) {
                        host.sendDirect(from, MessageEnvelope.Group(UUID.randomUUID().toString(), groupId, notMemberFor(state, from).encode()))
                    } else {
                        // A stranger is not answered; we ask for a sync ourselves.
                        requestSync(groupId, from, false)
                    }
                    return true
                }
                dao.setLastSyncAt(groupId, now)
                answerSync(groupId, from, wire.summary)
                // A reply is never answered with another sync request, which keeps two peers from
                // looping.
                if (wire.isReply) return true
                if (weLack(groupId, wire.summary)) {
                    // The sender holds events we lack: sync back.
                    requestSync(groupId, from, true, true)
                }
            }

            GroupWire.StateRequest -> {
                // Only members get the state.
                if (!isMember) {
                    host.sendDirect(from, MessageEnvelope.Group(UUID.randomUUID().toString(), groupId, notMemberFor(state, from).encode()))
                    return true
                }
                sendStateTo(groupId, from)
            }

            is GroupWire.Receipt -> {
                // Receipts are stored only for events we wrote ourselves.
                val wanted = wire.eventIds.toSet()
                // Scans the whole stream for each receipt. A receipt for someone else's event is
                // ignored.
                dao.getStreamEventsSince(groupId, 0).forEach { event ->
                    if (event.eventId in wanted && event.author == host.myAddress) {
                        dao.insertReceipt(GroupReceiptEntity(event.eventId, from))
                    }
                }
            }

            GroupWire.Ping -> Unit

            // --- Admin side: a join request arrived. ---
            is GroupWire.JoinRequest -> {
                // The request must come from the member it names.
                if (wire.member.addressName != from) return true
                onJoinRequest(group, state, from, wire)
            }

            GroupWire.JoinCancel -> {
                // The request is keyed by the sender, so a sender can only cancel their own
                // request.
                dao.deleteRequest(groupId, from, GroupRequestKind.JOIN_REQUEST)
            }

            // --- Reply to an invitation we sent. ---
            is GroupWire.InviteReply -> {
                // The reply must come from the invited member.
                if (wire.member.addressName != from) return true
                val pending = dao.getRequest(groupId, from, GroupRequestKind.INVITED)
                // Without a pending invite, or when we are not admin, the reply is refused.
                if (pending == null || group.adminAddressName != host.myAddress) {
                    queue(groupId, listOf(from), GroupWire.JoinResult(JoinResultCode.REFUSED))
                    return true
                }
                // The invite record goes first, so a repeated reply finds nothing and is refused.
                dao.deleteRequest(groupId, from, GroupRequestKind.INVITED)
                if (wire.accept) {
                    admit(groupId, wire.member, viaSettingsEventId = null)
                } else {
                    // The name in the reply wins over the one stored with the invite.
                    host.notice("${contactLabel(wire.member.displayName ?: pending.displayName)} declined your invitation to ${group.name}.")
                }
            }

            else -> Unit
        }
        return true
    }

    /**
     * Answers a join request from [from]: an existing member just gets the current state, a wrong
     * secret is refused with BAD_CODE, and otherwise the request is admitted, recorded for approval,
     * redirected to the admin, or refused as invite-only according to the group's join mode.
     */
    private suspend fun onJoinRequest(group: GroupEntity, state: GroupState, from: String, request: GroupWire.JoinRequest) {
        val groupId = group.groupId
        // Membership is checked before the secret, so an existing member is never refused, even
        // with a wrong or outdated secret.
        if (state.isMember(from)) {
            // Already a member: just resend the state.
            sendStateTo(groupId, from)
            return
        }
        // This is an exact, case-sensitive string comparison of the hex secrets.
        if (request.secretHex != state.settings.secretHex) {
            queue(groupId, listOf(from), GroupWire.JoinResult(JoinResultCode.BAD_CODE))
            return
        }
        when (state.settings.joinMode) {
            // Only a non-admin passes settingsEventId; the admin admitting directly passes null.
            GroupJoinMode.OPEN -> admit(groupId, request.member, if (state.admin != host.myAddress) state.settingsEventId else null)
            GroupJoinMode.APPROVAL -> if (state.admin == host.myAddress) {
                // The joiner's identity is stored as unwrapped Base64 so it can be admitted later.
                dao.upsertRequest(
                    GroupRequestEntity(
                        groupId, from, GroupRequestKind.JOIN_REQUEST, request.member.displayName,
                        group.name, Base64.encodeToString(PairingCodec.encodeIdentityBinary(request.member), Base64.NO_WRAP),
                        System.currentTimeMillis()
                    )
                )
                // PENDING is sent only after the request has been stored.
                queue(groupId, listOf(from), GroupWire.JoinResult(JoinResultCode.PENDING))
                NotificationHelper.notifyGroupEvent(
                    context, groupId, group.name,
                    contactLabel(request.member.displayName) + " asks to join"
                )
            } else {
                // Not the admin: redirect the joiner to the admin, if the admin's identity is known.
                val admin = state.members[state.admin]?.identity ?: return
                queue(groupId, listOf(from), GroupWire.JoinRedirect(admin, state.settings.name))
            }
            GroupJoinMode.PRIVATE -> queue(groupId, listOf(from), GroupWire.JoinResult(JoinResultCode.INVITE_ONLY))
        }
    }


    private suspend fun onState(
        from: String,
        group: GroupEntity?,
        groupId: String,
        wire: GroupWire.State,
    ): Boolean {
        val joining = group != null &&
            (group.status == GroupStatus.JOINING || group.status == GroupStatus.AWAITING_APPROVAL)
        // We asked for this group's state within the last day.
        val asked = stateRequested[groupId]?.let { System.currentTimeMillis() - it < STATE_REQUEST_VALID_MS } ?: false

        if (group != null && group.status == GroupStatus.ACTIVE) {
            ingest(group, wire.events, from)
            return true
        }
        // Unless joining, ignore a state for a known inactive group, or for an unknown group we
        // did not ask about within the last day.
        if (!joining && (group != null || !asked)) return true

        // Events that fail to parse or name another group are dropped.
        val incoming = wire.events
            .mapNotNull { runCatching { GroupEvent.parse(it) }.getOrNull() }
            .filter { it.groupId == groupId }
        val stored = dao.getStateEvents(groupId).map { GroupEvent.parse(it.raw) }
        val state = GroupState.derive(groupId, stored + incoming)

        // The group row is left unchanged here.
        if (state == null || !state.isMember(host.myAddress) || state.isDeleted) {
            // Not (or no longer) in the group: keep only the events that checked out.
            for (event in incoming.filter { state != null && state.validEventIds.contains(it.eventId) }) {
                store(event)
            }
            return true
        }

        val now = System.currentTimeMillis()
        val me = state.members.getValue(host.myAddress)
        val restored = group == null
        val base = group ?: GroupEntity(groupId, GroupStatus.ACTIVE, state.settings.name)
        dao.upsertGroup(
            base.copy(
                status = GroupStatus.ACTIVE,
                mySeq = maxOf(group?.mySeq ?: 0L, wire.yourMaxSeq),
                myLastAuthoredAt = now,
                joinedAt = me.joinedAt,
                endedAt = null,
                lastSyncAt = now,
            )
        )
        // Clears the cooldown so a later loss can ask again at once.
        stateRequested.remove(groupId)
        for (event in incoming.filter { state.validEventIds.contains(it.eventId) }) {
            store(event)
        }
        rederive(groupId)
        requestSync(groupId, from, isReply = false, force = true)

        val name = state.settings.name
        host.notice(if (restored) "You're back in $name." else "You joined $name.")
        return true
    }

    private suspend fun askForState(groupId: String, from: String) {
        val last = stateRequested[groupId]
        val now = System.currentTimeMillis()
        // Cooldown is 600_000 ms, that is, ten minutes per group.
        if (last != null && now - last < STATE_REQUEST_INTERVAL_MS) return
        stateRequested[groupId] = now
        Log.d(TAG, "Group $groupId unknown here \u2014 asking $from for it (restored or moved phone?).")
        queue(groupId, listOf(from), GroupWire.StateRequest)
    }

    /** Nimmt rohe Events einer Gruppe an. */
    private suspend fun ingest(
        group: GroupEntity, raws: List<ByteArray>, from: String,
    ): IngestResult {
        val gid = group.groupId
        // Parsing, Kategorisierung, Autorisierung, Persistenz und Fortschrieb.
        var gap = false
        var unknownAuthor = false
        /**
         * Unparseable events are dropped without affecting the result.
         */
        val parsed = raws.mapNotNull { runCatching { GroupEvent.parse(it) }.getOrNull() }
        val fresh = parsed
            .filter { it.groupId == gid && dao.hasEvent(it.eventId) == 0 }

        // Zustandsevents werden zuerst autorisiert und abgelegt, bevor die übrigen Events
        // verifiziert werden, dort stehen die Schlüssel.
        val stateEvents = fresh.filter { it.isState }
        if (stateEvents.isNotEmpty()) {
            val atState = dao.getStateEvents(gid).map { GroupEvent.parse(it.raw) }
            val candidate = GroupState.derive(gid, atState + stateEvents)
            // If derivation yields null, no state event is stored or flagged.
            if (candidate != null) {
                // Only rejected events whose author has no known key flag unknownAuthor; rejected
                // events from known keys are dropped silently.
                if (stateEvents.any { se ->
                        !candidate.validEventIds.contains(se.eventId) &&
                            !candidate.knownKeys.containsKey(se.author)
                    }) {
                    // Ungültiges Zustandsevent eines unbekannten Autors.
                    unknownAuthor = true
                }
                stateEvents.filter { candidate.validEventIds.contains(it.eventId) }
                    .forEach { store(it) }
                if (stateEvents.any { candidate.validEventIds.contains(it.eventId) }) {
                    rederive(gid)
                }
            }
        }

        // Gruppe nach dem re-derive frisch laden.
        val g = dao.getGroup(gid) ?: return IngestResult(gap, unknownAuthor)
        /**
         * Inactive groups still accept state events above, but no messages.
         */
        if (g.status != GroupStatus.ACTIVE) return IngestResult(gap, unknownAuthor)
        val st = loadState(gid) ?: return IngestResult(gap, unknownAuthor)
        // Empfangsbestätigungen je Autor, in Eingangsreihenfolge.
        val receipts = linkedMapOf<String, MutableList<String>>()

        // Übrige Events sortiert: verifizieren, dann persistieren.
        val msgs = fresh.filter { !it.isState }.sortedBy { it.seq }
        /**
         * Taken once so every event is judged against the same instant.
         */
        val nowTs = System.currentTimeMillis()
        for (ev in msgs) {
            val key = st.knownKeys[ev.author]
            if (key == null) { unknownAuthor = true; continue }
            // Nichtmitglieder werden verworfen, außer das Event liegt nicht nach ihrer Entfernung.
            val closedAt = st.removals[ev.author]?.timestamp
            // A non-member passes only when a removal timestamp exists and the event is not after
            // it; someone without a removal entry is always dropped.
            if (!st.isMember(ev.author) && (closedAt == null || ev.timestamp > closedAt))
                continue
            if (!ev.verify(key)) continue
            // Replay-Fenster: Events älter als 30 Tage werden verworfen.
            if (ev.timestamp < nowTs - RETENTION_MS) continue
            // Lücke melden
            val knownMax = dao.maxSeqOf(gid, ev.author)
            // With known max 5, seq 7 flags a gap but seq 6 does not; an author's first event
            // flags one unless it is seq 1.
            if (ev.seq > (knownMax ?: 0L) + 1) gap = true
            store(ev)
            // Zuletzt gesehen, vorwärts auf jetzt begrenzt, damit eine zukünftige Uhr nichts
            // vorspiegelt.
            dao.noteSeenIn(gid, ev.author, minOf(ev.timestamp, nowTs))
            // Aktivität des Admins festhalten.
            if (ev.author == st.admin) {
                // Reload the group because an earlier admin event in this loop may have upserted
                // it; writing the stale copy would lose that update.
                val cur = dao.getGroup(gid) ?: g
                // maxOf keeps adminLastActiveAt from moving backwards when older admin events
                // arrive later.
                dao.upsertGroup(cur.copy(
                    adminLastActiveAt = maxOf(cur.adminLastActiveAt, ev.timestamp)))
            }
            if (ev.type == GroupEvent.TYPE_MESSAGE) {
                val body = (ev.bodyAs() as GroupEvent.Body.Message).text

                val inserted = dao.insertMessage(GroupMessageEntity(
                    ev.eventId, gid, ev.author,
                    body, ev.timestamp, false))
                // A return of -1 produces no receipt and no notification.
                if (inserted != -1L) {
                    // Empfangsbestätigung an den Autor, wenn ein anderer die Nachricht zustellte;
                    // kam sie vom Autor selbst, wird sein Bild einmal geholt.
                    if (ev.author != from) receipts.getOrPut(ev.author) { mutableListOf() }
                            .add(ev.eventId)
                    else fetchPictureOnce(ev.author)
                    notifyMessage(g, st, ev.author, body)
                }
            }
        }
        // Quittungen nur für Inhalte, die wirklich ankamen: je Sender ein Event.
        receipts.forEach { (sender, ids) ->
            if (sender != host.myAddress)
                queue(gid, listOf(sender), GroupWire.Receipt(ids))
        }
        return IngestResult(gap, unknownAuthor)
    }

    private suspend fun fetchPictureOnce(addr: String) {
        // The address is marked before the contact lookup, so it is never asked again even when no
        // contact exists yet or it already has a picture.
        if (!pictureRequested.add(addr)) return
        val c = contactRepository.getByAddressName(addr) ?: return
        if (c.groupOnly && c.profilePicturePath == null) host.requestProfilePicture(addr)
    }

    // Shows a banner for a group message, unless the group is muted or open, the author is me,
    // or the author is a non-admin member I have hidden.
    private suspend fun notifyMessage(
        group: GroupEntity,
        state: GroupState,
        authorAddr: String,
        text: String,
    ) {
        if (group.muted || visibleGroupId == group.groupId || authorAddr == host.myAddress) return
        val mine = dao.getMembers(group.groupId).firstOrNull { it.addressName == authorAddr }
        // Hiding a member silences only non-admins; admin messages still notify.
        if (mine != null && mine.hiddenByMe && !mine.isAdmin) return
        // Nickname first, then the member's own display name.
        val who = contactRepository.getByAddressName(authorAddr)?.displayName?.takeIf { it.isNotBlank() }
            ?: state.members[authorAddr]?.identity?.displayName
            ?: "Member"
        NotificationHelper.notifyGroupMessage(
            context, group.groupId, group.name, who, text,
            identityRepository.observeShowThreadPreview().first(),
        )
    }

    private suspend fun summary(groupId: String): Summary {
        val group = dao.getGroup(groupId)
        return Summary.of(
            dao.getStateEvents(groupId).map { it.eventId },
            dao.getStreamSeqs(groupId).map { it.author to it.seq },
            group?.joinedAt ?: 0L,
        )
    }

    private suspend fun requestSync(groupId: String, peer: String, isReply: Boolean, force: Boolean = false) {
        val key = "$groupId/$peer"
        val now = System.currentTimeMillis()
        // Ask the same peer at most once every two minutes, unless forced.
        if (!force && now - (lastSyncRequestAt[key] ?: 0L) < SYNC_MIN_INTERVAL_MS) return
        lastSyncRequestAt[key] = now
        queue(groupId, listOf(peer), GroupWire.SyncRequest(summary(groupId), isReply))
    }

    /** Answer a sync with everything the requester lacks: their declared stream
     * prefixes, their declared state DAG, bounded by [SYNC_BACKFILL_HORIZON_MS]. */
    private suspend fun answerSync(groupId: String, to: String, theirs: Summary) {
        val theirState = theirs.stateIds.toHashSet()
        val theirAuthors = theirs.authors.associateBy { it.author }
        // Never older than the peer's floor nor the backfill horizon.
        val cutoff = maxOf(theirs.floor, System.currentTimeMillis() - SYNC_BACKFILL_HORIZON_MS)
        val batch = ArrayList<ByteArray>()
        // State events are sent whatever their age; only stream events are bounded by the cutoff.
        dao.getStateEvents(groupId).forEach { if (it.eventId !in theirState) batch.add(it.raw) }
        val lacking = dao.getStreamEventsSince(groupId, cutoff).filter { e ->
            // Never echo the requester's own events back.
            if (e.author == to) return@filter false
            val position = theirAuthors[e.author]
            // An author the peer never declared gets every event since the cutoff.
            position == null ||
                e.seq > position.maxSeq || e.seq in position.missing
        }
        // Sorting by seq keeps each author's events in ascending order within the batch.
        for (e in lacking.sortedBy { it.seq }) batch.add(e.raw)
        val stamp = dao.getGroup(groupId)?.stateHash ?: ""
        if (batch.isEmpty()) {
            // An empty batch still gets one reply, so the requester always receives our state
            // hash.
            queue(groupId, listOf(to), GroupWire.Events(emptyList(), stamp))
            return
        }
        for (chunk in chunked(batch)) queue(groupId, listOf(to), GroupWire.Events(chunk, stamp))
    }

    /** Does the summary hold anything we lack? */
    private suspend fun weLack(groupId: String, theirs: Summary): Boolean {
        val held = dao.getStateEvents(groupId).map { it.eventId }.toHashSet()
        if (theirs.stateIds.any { it !in held }) return true
        val ours = dao.getStreamSeqs(groupId).groupBy { it.author }
            .mapValues { (_, v) -> v.maxOf { it.seq } }
        // Our own stream is skipped; an author we hold nothing from counts as seq 0.
        return theirs.authors.any { it.author != host.myAddress && it.maxSeq > (ours[it.author] ?: 0L) }
    }

    // Periodic housekeeping pass: purges old stream events, checks each active group, and
    // removes inactive members or pings the admin.
    suspend fun periodicCheck() = lock.withLock {
        val now = System.currentTimeMillis()
        // Housekeeping: trim stream replay history older than 30 days.
        dao.purgeStreamEvents(now - RETENTION_MS)
        for (g in dao.getAllGroups()) if (g.status == GroupStatus.ACTIVE) {
            if (endIfDue(g, now)) continue          // ended (or ending) — nothing more to do

            val gs = loadState(g.groupId) ?: continue

            if (gs.admin == host.myAddress) {
                // Admin-side: remove members with nothing from them for 30 days.
                for (m in dao.getMembers(g.groupId)) {
                    // The admin is never removed by its own pass.
                    if (m.addressName == host.myAddress) continue
                    // The later of lastSeenAt and joinedAt spares new members who have sent
                    // nothing yet; one who joined 10 days ago with lastSeenAt 0 stays another 20
                    // days.
                    val last = maxOf(m.lastSeenAt, m.joinedAt)
                    val inactive = last < now - INACTIVITY_MS
                    if (inactive) {
                        Log.d(TAG, "Removing ${m.addressName} from ${g.groupId} \u2014 nothing from them for 30 days.")
                        removeMember(g.groupId, m.addressName, RemoveReason.INACTIVE)
                    }
                }
            } else {
                // Member-side: ping the admin once this member has authored nothing for a week.
                if (now - g.myLastAuthoredAt > MEMBER_PING_INTERVAL_MS) {
                    queue(g.groupId, listOf(gs.admin), GroupWire.Ping)
                    (dao.getGroup(g.groupId) ?: g).let { dao.upsertGroup(it.copy(myLastAuthoredAt = now)) }
                }
            }
        }
        cleanUpGroupOnlyContacts()
    }

    suspend fun onAppForegrounded() {
        periodicCheck()
        lock.withLock {
            val now = System.currentTimeMillis()
            for (g in dao.getAllGroups().filter { it.status == GroupStatus.ACTIVE }) {
                // Groups with no loadable state are skipped entirely.
                val s = loadState(g.groupId) ?: continue
                // As admin, send a presence beacon when we haven't authored anything for a day.
                if (s.admin == host.myAddress && now - g.myLastAuthoredAt > ADMIN_PRESENCE_INTERVAL_MS) {
                    fanOut(g.groupId, author(g, GroupEvent.Body.Presence, stream = true))
                }
                // At most one sync request per group every 43,200,000 ms; the presence beacon
                // above is still sent when this skips.
                if (now - g.lastSyncAt <= FOREGROUND_SYNC_INTERVAL_MS) continue
                // Sync from the admin, or from a random other member when we are the admin.
                val admin = (if (s.admin != host.myAddress) s.admin else null)
                    ?: s.members.keys.filter { it != host.myAddress }.randomOrNull()
                    ?: continue
                requestSync(g.groupId, admin, false)
            }
        }
    }

    /**
     * End the group when its lifetime is over, or when its admin has been absent
     * past the deadline. Returns whether the group was ended.
     */
    private suspend fun endIfDue(
        group: GroupEntity,
        now: Long,
    ): Boolean {
        // Checked before absence, so a group past both limits ends as EXPIRED.
        if (group.lifetimeEnabled && group.lifetimeDays > 0 &&
            now >= lifetimeEnd(group)) {
            endGroup(
                group,
                GroupStatus.EXPIRED,
                false,
                "${group.name} reached its end date and was deleted.",
            )
            return true
        }
        // An adminLastActiveAt of zero or less counts as never seen, so absence cannot end the
        // group.
        if (!group.absenceEnabled || group.absenceDays <= 0 ||
            group.adminLastActiveAt <= 0) return false
        val deadline = absenceDeadline(group)
        if (now < deadline) return false
        // Synced since the deadline without hearing the admin, or the grace week is over.
        if (group.lastSyncAt >= deadline || now >= deadline + ABSENCE_GRACE_MS) {
            endGroup(
                group,
                GroupStatus.ADMIN_ABSENT,
                false,
                "${group.name} was deleted — its admin wasn't seen for " +
                    "${group.absenceDays} days.",
            )
            return true
        }
        // Past the deadline but inside the grace week: sync with up to three other members.
        val state = loadState(group.groupId)
        // Shuffling spreads the three requests across different members on each check; a missing
        // state sends none.
        val peers = state?.members?.keys?.filter { it != host.myAddress }?.shuffled()
        peers?.take(3)?.forEach {
            requestSync(group.groupId, it, false)
        }
        return false
    }

    /**
     * Stream events advance this member's own seq. Other events carry seq 0 and rederive group
     * state once stored.
     */
    private suspend fun author(group: GroupEntity, body: GroupEvent.Body, stream: Boolean): GroupEvent {
        val ts = System.currentTimeMillis()
        // Stream events take the next seq; all other events get seq 0.
        val seq = if (stream) (dao.getGroup(group.groupId)?.mySeq ?: group.mySeq) + 1 else 0L
        val event = GroupEvent.create(group.groupId, host.myAddress, seq, ts, body, host.signingKey())
        // Re-read the row after building the event so the patch lands on the latest stored values.
        // The passed group is used only if the row is gone.
        val current = dao.getGroup(group.groupId) ?: group
        val patched = current.copy(
            mySeq = if (stream) seq else current.mySeq,
            adminLastActiveAt = if (host.myAddress == current.adminAddressName) {
                ts
            } else {
                current.adminLastActiveAt
            },
            myLastAuthoredAt = ts,
            updatedAt = ts,
        )
        dao.upsertGroup(patched)
        store(event)
        // Rederive reads stored state events, so it must run after store.
        if (!stream) rederive(group.groupId)
        return event
    }

    private suspend fun store(event: GroupEvent) {
        dao.insertEvent(
            GroupEventEntity(
                eventId = event.eventId,
                groupId = event.groupId,
                author = event.author,
                seq = event.seq,
                timestamp = event.timestamp,
                type = event.type,
                isState = event.isState,
                raw = event.raw,
                receivedAt = System.currentTimeMillis(),
            ),
        )
    }

    private suspend fun fanOut(
        groupId: String,
        event: GroupEvent,
        except: List<String> = emptyList(),
        alsoTo: List<String> = emptyList(),
    ) {
        val group = dao.getGroup(groupId) ?: return
        val recipients = (dao.getMembers(groupId).map { it.addressName } + alsoTo)
            .distinct().filter { it != host.myAddress && it !in except }
        if (recipients.isEmpty()) return
        queue(groupId, recipients, GroupWire.Events(listOf(event.raw), stateHash = group.stateHash))
    }

    private suspend fun queue(groupId: String, recipientsIn: List<String>, wire: GroupWire) {
        // The debug skip list applies only to event batches; other wire types still reach every
        // recipient.
        val recipients = if (wire is GroupWire.Events) {
            recipientsIn.filter { it !in debugSkipRecipients }
        } else {
            recipientsIn
        }
        if (recipients.isEmpty()) return
        val binary = wire.encode()
        val ts = System.currentTimeMillis()
        for (recipient in recipients) {
            // Each recipient gets its own envelope with a fresh id.
            val logicalId = "g:$groupId:${UUID.randomUUID()}"
            val payload = Base64.encodeToString(
                MessageEnvelopeCodec.encode(
                    MessageEnvelope.Group(deliveryId = logicalId, groupId = groupId, body = binary),
                ),
                Base64.NO_WRAP,
            )
            pendingOutgoingRepository.stage(
                contactAddressName = recipient,
                messageId = logicalId,
                timestamp = ts,
                text = payload,
                nextAttemptAt = ts + FIRST_RETRY_MS,
                kind = PendingOutgoingKind.GROUP,
            )
        }
        host.startDelivery(recipients)
    }

    /** Packs events into chunks of up to 48000 bytes; a single event is never split. */
    private fun chunked(events: List<ByteArray>): List<List<ByteArray>> {
        val chunks = ArrayList<MutableList<ByteArray>>()
        var size = 0
        for (event in events) {
            // An event over 48000 bytes still gets a chunk of its own that exceeds the limit.
            // Sizes 30000, 20000, 10000 give [30000] and [20000, 10000]. Empty input gives no
            // chunks.
            if (chunks.isEmpty() || size + event.size > MAX_BATCH_BYTES) {
                chunks.add(ArrayList())
                size = 0
            }
            chunks.last().add(event)
            size += event.size
        }
        return chunks
    }

    private suspend fun loadState(groupId: String): GroupState? {
        // Rows that fail to parse are dropped, so state derives from readable events only.
        val events = dao.getStateEvents(groupId).mapNotNull { row ->
            runCatching { GroupEvent.parse(row.raw) }.getOrNull()
        }
        return GroupState.derive(groupId, events)
    }

    // ========== Re-derivation ==========

    /** Re-derive state for [groupId] from stored events and update denormalized tables. */
    private suspend fun rederive(groupId: String) {
        val group = dao.getGroup(groupId) ?: return
        val storedEvents = dao.getStateEvents(groupId)
        // Events that fail to parse are skipped instead of aborting the whole derivation.
        val events = storedEvents.mapNotNull { runCatching { GroupEvent.parse(it.raw) }.getOrNull() }
        val state = GroupState.derive(groupId, events) ?: return

        // Keep only the picture blob of the winning event.
        val stale = storedEvents.filter { it.type == GroupEvent.TYPE_PICTURE && it.eventId != state.pictureEventId }
        if (stale.isNotEmpty()) dao.deleteEventsById(stale.map { it.eventId })

        // Deleted by admin.
        if (state.isDeleted) {
            endGroup(group, GroupStatus.DELETED, false, "${state.settings.name} was deleted by its admin.")
            return
        }

        // Am I still a member?
        if (group.status == GroupStatus.ACTIVE && !state.isMember(host.myAddress)) {
            val removeEvent = state.removals[host.myAddress]
            val reason = removeEvent?.let {
                runCatching { (it.bodyAs() as GroupEvent.Body.Remove).reason }.getOrNull()
            }
            // A missing or unparsable remove reason counts as a kick.
            val (status, notice) = when (reason) {
                RemoveReason.INACTIVE -> GroupStatus.REMOVED_INACTIVE to "You were removed from ${state.settings.name} after 30 days without contact."
                RemoveReason.LEFT -> GroupStatus.LEFT to null
                else -> GroupStatus.KICKED to "You were removed from ${state.settings.name} by its admin."
            }
            endGroup(group, status, false, notice, endEvent = removeEvent)
            return
        }

        // Members table: joined members only, remembered hidden flags.
        val oldMembers = dao.getMembers(groupId).associateBy { it.addressName }
        val now = System.currentTimeMillis()
        // Elvis binds tighter than &&, so the admin's hiddenByMe is always false, whatever was
        // stored. New members start with lastSeenAt set to now.
        val members = state.members.values.map { m ->
            GroupMemberEntity(
                groupId = groupId,
                addressName = m.identity.addressName,
                displayName = m.identity.displayName,
                joinedAt = m.joinedAt,
                admissionEventId = m.admissionEventId,
                isAdmin = m.identity.addressName == state.admin,
                hiddenByMe = oldMembers[m.identity.addressName]?.hiddenByMe ?: false &&
                    m.identity.addressName != state.admin,
                lastSeenAt = oldMembers[m.identity.addressName]?.lastSeenAt ?: now,
            )
        }
        dao.upsertMembers(members)
        dao.deleteMembersExcept(groupId, members.map { it.addressName })

        // Contacts: make sure every other member has a contact entry.
        for (m in state.members.values) {
            if (m.identity.addressName == host.myAddress) continue
            contactRepository.ensureGroupMember(m.identity)
        }

        // Picture file.
        val pictureName = state.pictureJpeg?.let { "group_${groupId}_${state.pictureEventId?.take(12)}" }
        val oldPicture = group.picturePath
        val newPath = when {
            pictureName == null -> null
            oldPicture != null && oldPicture.endsWith("$pictureName.jpg") -> oldPicture
            else -> withContext(Dispatchers.IO) {
                ProfilePictureStorage.save(context, pictureName, state.pictureJpeg)
            }
        }
        // The old file is removed only after the new one is saved, or when the picture is gone.
        if (oldPicture != null && oldPicture != newPath) ProfilePictureStorage.delete(oldPicture)

        // 0 when the admin has no stored event, so the state's time wins.
        val lastAdminEvent = dao.lastEventAt(groupId, state.admin) ?: 0L

        val settings = state.settings
        // Re-read because the suspending calls above may have let the row change. Copying the
        // latest row keeps columns not set here.
        val freshGroup = dao.getGroup(groupId) ?: group
        val adminLastActiveAt = maxOf(state.adminStateActiveAt, lastAdminEvent)
        // Computed after the stale picture events are deleted, so the hash covers only the events
        // still stored.
        val stateHash = dao.getStateEvents(groupId).map { it.eventId }.let { GroupState.stateHash(it) }
        dao.upsertGroup(
            freshGroup.copy(
                name = settings.name,
                description = settings.description,
                adminAddressName = state.admin,
                adminEpoch = state.adminEpoch,
                joinMode = settings.joinMode,
                secretHex = settings.secretHex,
                absenceEnabled = settings.absenceEnabled,
                absenceDays = settings.absenceDays,
                lifetimeEnabled = settings.lifetimeEnabled,
                lifetimeDays = settings.lifetimeDays,
                createdAt = state.createdAt,
                picturePath = newPath,
                adminLastActiveAt = adminLastActiveAt,
                stateHash = stateHash,
                updatedAt = now,
            ),
        )

        // Drop join requests from people who are already members.
        for (member in state.members.keys) {
            dao.deleteRequest(groupId, member, GroupRequestKind.JOIN_REQUEST)
        }

    }

    /**
     * Closes a group locally: moves it to a final [status], drops its pending deliveries unless
     * [keepPending] is set, wipes its events, members and requests (and its receipts and messages
     * unless we were kicked or removed for inactivity), and clears out its notifications.
     */
    private suspend fun endGroup(
        group: GroupEntity,
        status: GroupStatus,
        keepPending: Boolean,
        notice: String?,
        endEvent: GroupEvent? = null
    ) {
        val groupId = group.groupId

        // Unsent deliveries are kept when keepPending is set.
        if (!keepPending) pendingOutgoingRepository.deleteGroupDeliveries(groupId)
        dao.deleteEvents(groupId)

        dao.deleteMembers(groupId)
        dao.deleteRequests(groupId)
        // Kicked or inactive-removed groups keep their receipts and messages.
        if (status != GroupStatus.KICKED && status != GroupStatus.REMOVED_INACTIVE) {
            dao.deleteReceipts(groupId)
            dao.deleteMessages(groupId)
        }

        group.picturePath?.let { ProfilePictureStorage.delete(it) }

        val now = System.currentTimeMillis()

        // Prefer the given end event; otherwise keep the one already stored.
        val storedEndEvent = endEvent?.raw
            ?: group.endEvent?.let { Base64.decode(it, Base64.NO_WRAP) }

        // The picture file was deleted above, so the path is cleared to avoid a dangling
        // reference; the end event is stored as NO_WRAP Base64.
        dao.upsertGroup(
            group.copy(
                status = status,
                picturePath = null,
                updatedAt = System.currentTimeMillis(),
                endedAt = now,
                endEvent = storedEndEvent?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            )
        )
        NotificationHelper.cancelGroupNotification(context, groupId)
        notice?.let { host.notice(it) }
        // Runs last, after this group's members and requests are deleted, so those rows no longer
        // keep its contacts alive.
        cleanUpGroupOnlyContacts()
    }

    /** The [GroupWire.Gone] reply for a group we're no longer in, built from its stored status and end event. */
    private fun goneFor(group: GroupEntity): GroupWire.Gone {
        val reason = when (group.status) {
            // Being kicked or removed for inactivity is reported the same way as leaving.
            GroupStatus.LEFT, GroupStatus.KICKED, GroupStatus.REMOVED_INACTIVE -> GoneReason.LEFT
            GroupStatus.DELETED -> GoneReason.DELETED
            else -> GoneReason.ENDED
        }
        // The end event is null when none was ever stored.
        return GroupWire.Gone(reason, group.endEvent?.let { Base64.decode(it, Base64.NO_WRAP) })
    }

    /**
     * The [GroupWire.Gone] reply for an address that isn't a member of the group, carrying its
     * removal event when we hold one.
     */
    private fun notMemberFor(state: GroupState, address: String): GroupWire.Gone =
        GroupWire.Gone(
            reason = GoneReason.NOT_A_MEMBER,
            endEvent = state.removals[address]?.raw
        )

    /**
     * Drops group-only contacts we no longer need because none of our groups still references them.
     */
    private suspend fun cleanUpGroupOnlyContacts() {
        val now = System.currentTimeMillis()
        // Contacts with queued deliveries are kept so those messages can still be sent.
        val busy = pendingOutgoingRepository.contactsWithPending().toHashSet()
        val allGroups = dao.getAllGroups()
        // Takes one snapshot of the request flow rather than observing it.
        val requestSenders = dao.observeRequests().first().map { it.addressName }.toHashSet()
        for (contact in contactRepository.getAll().filter { it.groupOnly }) {
            // Skip contacts created less than a day ago.
            if (now - contact.createdAt < DAY_MS) continue
            if (contact.addressName in busy || contact.addressName in requestSenders) continue
            if (dao.getMemberships(contact.addressName).isNotEmpty()) continue
            // A group joined via this contact that hasn't ended yet keeps the contact around.
            if (allGroups.any { it.joinViaAddressName == contact.addressName && !it.status.isEnded() }) continue
            Log.d(TAG, "Group-only contact ${contact.addressName} isn't in any of our groups any more — removing.")
            contact.profilePicturePath?.let { ProfilePictureStorage.delete(it) }
            contactRepository.delete(contact.addressName)
        }
    }

    /** True if the given address is part of any group. */
    suspend fun isInAnyGroup(addressName: String): Boolean = dao.getMemberships(addressName).isNotEmpty()

    /**
     * Decodes a Base64 group envelope. Returns null when decoding fails or the envelope
     * is not a group envelope.
     */
    private fun decodePending(text: String): MessageEnvelope.Group? = try {
        // Malformed Base64 throws IllegalArgumentException here, and the catch below turns that
        // into null.
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        MessageEnvelopeCodec.decode(bytes) as? MessageEnvelope.Group
    } catch (_: Throwable) {
        null
    }

    /** Scales a JPEG down to a 256x256 JPEG; returns an empty array if it can't be decoded. */
    private fun shrink(jpeg: ByteArray): ByteArray {
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return ByteArray(0)
        // Forces an exact 256x256 size, so non-square images are stretched rather than cropped.
        val scaled = Bitmap.createScaledBitmap(bmp, PICTURE_SIZE, PICTURE_SIZE, true)
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        }
    }

    /**
     * Collects a plain-text report of every group, its members, events, recent messages with
     * receipt counts and pending deliveries, followed by all open requests.
     */
    suspend fun debugDump(): String = lock.withLock {
        val sb = StringBuilder()
        for (g in dao.getAllGroups()) {
            val members = dao.getMembers(g.groupId)
            // Takes one snapshot of the message flow instead of collecting it, so the dump
            // finishes.
            val messages = dao.observeMessages(g.groupId).first()
            sb.append("\n${g.groupId} '${g.name}' ${g.status} mode=${g.joinMode} admin=${g.adminAddressName.take(8)} epoch=${g.adminEpoch} ")
            sb.append("absence=${g.absenceEnabled}/${g.absenceDays}d lifetime=${g.lifetimeEnabled}/${g.lifetimeDays}d created=${g.createdAt} ")
            sb.append("adminActive=${g.adminLastActiveAt} lastSync=${g.lastSyncAt} mySeq=${g.mySeq} hash=${g.stateHash.take(8)} msgs=${messages.size} ")
            val stateEvents = dao.getStateEvents(g.groupId).size
            // Shown as state-event count plus all stream events, since the stream query starts at
            // 0.
            sb.append("events=$stateEvents+${dao.getStreamEventsSince(g.groupId, 0L).size}")
            for (m in members) {
                sb.append("\n   member ${m.addressName} '${m.displayName}' admin=${m.isAdmin} hidden=${m.hiddenByMe} lastSeen=${m.lastSeenAt}")
            }
            // event ID -> number of members that acknowledged it
            val receipts = dao.observeReceiptCounts(g.groupId).first().associate { it.eventId to it.count }
            for (msg in messages.takeLast(5)) {
                // Only outgoing messages show receipts, and a message with no receipt row shows 0.
                val received = if (msg.outgoing) " [received by ${receipts[msg.eventId] ?: 0}]" else ""
                sb.append("\n   msg ${msg.author.take(8)}: ${msg.text}$received")
            }
            val pending = pendingOutgoingRepository.getAll().filter {
                // The trailing colon keeps group "ab" from matching deliveries of group "abc".
                it.kind == PendingOutgoingKind.GROUP && it.messageId.startsWith("g:${g.groupId}:")
            }
            if (pending.isNotEmpty()) {
                // Counts are keyed by the first 8 characters, so contacts sharing that prefix are
                // counted together.
                val byContact = pending.groupBy { it.contactAddressName.take(8) }.mapValues { it.value.size }
                sb.append("\n   pending deliveries: $byContact")
            }
        }
        for (r in dao.observeRequests().first()) {
            sb.append("\nrequest ${r.kind} ${r.groupId} from ${r.addressName} '${r.displayName}'")
        }
        sb.toString()
    }

    // ---- Lifecycle ----

    /** Debug-only: shifts a group's stored timestamps back by [days] for time-travel testing. */
    suspend fun debugShift(groupId: String, what: String, days: Long) {
        // For example, 2 days gives an offset of 172,800,000 ms.
        val offset = days * DAY_MS
        // Holding the lock keeps the read and rewrite of a group row from interleaving with other
        // updates.
        lock.withLock {
            // An unknown group, an unknown member or an unmatched `what` changes nothing.
            val g = dao.getGroup(groupId) ?: return
            when {
                what == "adminactive" -> dao.upsertGroup(g.copy(adminLastActiveAt = g.adminLastActiveAt - offset))
                what == "created" -> dao.upsertGroup(g.copy(createdAt = g.createdAt - offset))
                what == "lastsync" -> dao.upsertGroup(g.copy(lastSyncAt = g.lastSyncAt - offset))
                what == "myauthored" -> dao.upsertGroup(g.copy(myLastAuthoredAt = g.myLastAuthoredAt - offset))
                what.startsWith("member:") -> {
                    val addr = what.removePrefix("member:")
                    val m = dao.getMembers(groupId).firstOrNull { it.addressName == addr } ?: return
                    dao.upsertMembers(listOf(m.copy(
                        joinedAt = m.joinedAt - offset, lastSeenAt = m.lastSeenAt - offset,
                    )))
                }
            }
        }
    }

    // ---- Background loop ----

    fun start() {
        scope.launch {
            while (true) {
                try {
                    periodicCheck()
                } catch (e: Exception) {
                    Log.e(TAG, "Group check failed", e)
                }
                // The wait follows the check, so a failed check still waits a full hour (3,600,000
                // ms) before retrying. Cancelling the scope ends the loop here.
                delay(HOUR_MS)
            }
        }
    }
}

/** The first [n] chars, one fewer where the cut would split a surrogate pair such as an emoji. */
private fun String.takeWhole(n: Int): String = take(if (length >= n && this[n - 1].isHighSurrogate()) n - 1 else n)
