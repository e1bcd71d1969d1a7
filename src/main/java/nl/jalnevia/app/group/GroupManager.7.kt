package nl.jalnevia.app.group

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupStatus

/**
 * Owns the group sub-protocol for one profile. State-changing operations take the mutex FIRST and
 * inside re-read the group row (TOCTOU rule).
 */
class GroupManager(
    private val dao: GroupDao,
    private val host: Host,
    // Serializes the state-changing operations.
    private val lock: Mutex,
) {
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

    // ---- Pure lifetime arithmetic --------------

    companion object {
        /** The absolute lifetime deadline: `createdAt` plus `lifetimeDays` days. */
        fun lifetimeEnd(group: GroupEntity): Long = group.createdAt + group.lifetimeDays * 86_400_000L

        /** The admin's last activity plus `absenceDays` days. */
        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 86_400_000L
    }
}
