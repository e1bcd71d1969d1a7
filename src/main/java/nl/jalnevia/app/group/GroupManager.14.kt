package nl.jalnevia.app.group

import android.content.Context
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.notifications.NotificationHelper

class GroupManager(
    private val context: Context,
    private val dao: GroupDao,
    private val contactRepository: ContactRepository,
    private val identityRepository: IdentityRepository,
    private val host: Host
) {

    companion object {
        // The moment the group's lifetime runs out.
        fun lifetimeEnd(group: GroupEntity): Long =
            group.createdAt + group.lifetimeDays * 86400000L

        // The moment the admin's absence window runs out.
        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 86400000L
    }

    // Group currently being viewed — its messages should not raise a banner.
    @Volatile private var visibleGroupId: String? = null

    // Last sync-request time per (group,peer) pair, for the re-ask throttle.
    private val lastSyncRequestAt = HashMap<String, Long>()

    // Addresses whose profile picture was already requested.
    private val pictureRequested = HashSet<String>()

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
        if (!force && now - (lastSyncRequestAt[key] ?: 0L) < 120_000L) return
        lastSyncRequestAt[key] = now
        queue(groupId, listOf(peer), GroupWire.SyncRequest(summary(groupId), isReply))
    }
}
