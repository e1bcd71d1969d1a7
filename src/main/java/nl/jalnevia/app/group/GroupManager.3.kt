package nl.jalnevia.app.group

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupRequestEntity
import nl.jalnevia.app.data.db.GroupRequestKind
import nl.jalnevia.app.data.db.GroupStatus

class GroupManager(
    private val dao: GroupDao,
    private val contactRepository: ContactRepository,
    private val host: Host,
) {
    /**
     * Serializes calls so the membership read and the request writes happen as one step.
     */
    private val lock = Mutex()

    // Only the admin of an active group may invite; members and the caller are skipped.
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

}
