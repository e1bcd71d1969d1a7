package nl.jalnevia.app.group

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupMessageEntity
import nl.jalnevia.app.data.db.GroupStatus

class GroupManager(
    private val dao: GroupDao,
    private val host: Host,
    /** Serializes group mutations. */
    private val lock: Mutex,
) {
    /* ── app-facing API ──
     *
     * Every mutation takes [lock] so message and member operations
     * can't interleave.
     */

    /** Admin sends a message to the whole group. */
    suspend fun sendMessage(groupId: String, text: String): Boolean = lock.withLock {
        val g = dao.getGroup(groupId)?.takeIf { it.status == GroupStatus.ACTIVE } ?: return false
        // A missing group or one that is not ACTIVE returns false, and nothing is stored or sent.
        val body = text.take(4000)
        // The truncated body (at most 4000 characters) goes into both the event and the local row,
        // so my copy matches what members receive.
        val ev = author(g, GroupEvent.Body.Message(body), stream = true)
        // My own message becomes part of the chat immediately.
        dao.insertMessage(GroupMessageEntity(ev.eventId, groupId, host.myAddress, body, ev.timestamp, verified = true))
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

    companion object {
        /** Moment (epoch millis) at which the group's lifetime runs out. */
        fun lifetimeEnd(group: GroupEntity): Long =
            group.createdAt + group.lifetimeDays * 86_400_000L

        /** Moment (epoch millis) at which the admin counts as absent. */
        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 86_400_000L
    }
}
