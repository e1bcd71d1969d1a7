package nl.jalnevia.app.group

import android.content.Context
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.ProfilePictureStorage
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.notifications.NotificationHelper

class GroupManager(
    private val context: Context,
    private val dao: GroupDao,
    private val contactRepository: ContactRepository,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
    private val host: Host
) {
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
            if (now - contact.createdAt < 24 * 60 * 60 * 1000) continue
            if (contact.addressName in busy || contact.addressName in requestSenders) continue
            if (dao.getMemberships(contact.addressName).isNotEmpty()) continue
            // A group joined via this contact that hasn't ended yet keeps the contact around.
            if (allGroups.any { it.joinViaAddressName == contact.addressName && !it.status.isEnded() }) continue
            Log.d("GroupManager", "Group-only contact ${contact.addressName} isn't in any of our groups any more — removing.")
            contact.profilePicturePath?.let { ProfilePictureStorage.delete(it) }
            contactRepository.delete(contact.addressName)
        }
    }
}
