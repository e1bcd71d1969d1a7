package nl.jalnevia.app.group

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.ProfilePictureStorage
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.data.db.GroupRequestKind
import nl.jalnevia.app.data.db.GroupStatus

class GroupManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val dao: GroupDao,
    private val contactRepository: ContactRepository,
    private val host: Host,
) {

    // ========== Re-derivation ==========

    companion object {
        /**
         * 86_400_000 ms per day; lifetimeDays 30 gives createdAt + 2_592_000_000.
         */
        fun lifetimeEnd(group: GroupEntity): Long = group.createdAt + group.lifetimeDays * 86_400_000L

        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 86_400_000L

    }

    /** Re-derive state for [groupId] from stored events and update denormalized tables. */
    private suspend fun rederive(groupId: String) {
        val group = dao.getGroup(groupId) ?: return
        val storedEvents = dao.getStateEvents(groupId)
        // Events that fail to parse are skipped instead of aborting the whole derivation.
        val events = storedEvents.mapNotNull { runCatching { GroupEvent.parse(it.raw) }.getOrNull() }
        val state = GroupState.derive(groupId, events) ?: return

        // Keep only the picture blob of the winning event.
        val stale = storedEvents.filter { it.type == 3 && it.eventId != state.pictureEventId }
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
                RemoveReason.LEAVE -> GroupStatus.LEFT to null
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
                admin = state.admin,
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

}
