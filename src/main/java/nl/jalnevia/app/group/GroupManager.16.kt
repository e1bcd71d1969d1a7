package nl.jalnevia.app.group

import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupStatus

// Periodic housekeeping pass: purges old stream events, checks each active group, and
// removes inactive members or pings the admin.
class GroupManager(
    private val dao: GroupDao,
    private val host: Host
) {
    /**
     * Serialises overlapping passes; the Mutex is not reentrant, so nothing called inside may call
     * periodicCheck again.
     */
    private val lock = Mutex()

    suspend fun periodicCheck() = lock.withLock {
        val now = System.currentTimeMillis()
        // Housekeeping: trim stream replay history older than 30 days.
        dao.purgeStreamEvents(now - 2_592_000_000L)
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
                    val inactive = last < now - 2_592_000_000L
                    if (inactive) {
                        Log.d("GroupManager", "Removing ${m.addressName} from ${g.groupId} \u2014 nothing from them for 30 days.")
                        removeMember(g.groupId, m.addressName, RemoveReason.INACTIVE)
                    }
                }
            } else {
                // Member-side: ping the admin once this member has authored nothing for a week.
                if (now - g.myLastAuthoredAt > 604_800_000L) {
                    queue(g.groupId, listOf(gs.admin), GroupWire.Ping)
                    (dao.getGroup(g.groupId) ?: g).let { dao.upsertGroup(it.copy(lastCheckedAt = now)) }
                }
            }
        }
        cleanUpGroupOnlyContacts()
    }
}
