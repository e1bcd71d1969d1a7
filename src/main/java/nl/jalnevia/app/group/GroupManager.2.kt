package nl.jalnevia.app.group

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupStatus

/**
 * Each method holds the shared lock for its whole body, so joins and cancels never interleave.
 */
class GroupManager(
    private val dao: GroupDao,
    private val contactRepository: ContactRepository,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
    private val host: Host,
    private val lock: Mutex,
) {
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
            id = content.groupId, name = content.groupName.ifBlank { "Group" },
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

}
