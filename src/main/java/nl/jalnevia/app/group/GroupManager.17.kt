package nl.jalnevia.app.group

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupStatus

class GroupManager(
    private val dao: GroupDao,
    private val host: Host,
    /**
     * Every read-state-then-write must hold this, so a local action and an incoming
     * event can never interleave mid-change.
     */
    private val lock: Mutex,
) {
    suspend fun onAppForegrounded() {
        periodicCheck()
        lock.withLock {
            val now = System.currentTimeMillis()
            for (g in dao.getAllGroups().filter { it.status == GroupStatus.ACTIVE }) {
                // Groups with no loadable state are skipped entirely.
                val s = loadState(g.groupId) ?: continue
                // As admin, send a presence beacon when we haven't authored anything for a day.
                if (s.admin == host.myAddress && now - g.myLastAuthoredAt > 24L * 60 * 60 * 1000) {
                    fanOut(g.groupId, author(g, GroupEvent.Body.Presence, stream = true))
                }
                // At most one sync request per group every 43,200,000 ms; the presence beacon
                // above is still sent when this skips.
                if (now - g.lastSyncAt <= 12L * 60 * 60 * 1000) continue
                // Sync from the admin, or from a random other member when we are the admin.
                val admin = (if (s.admin != host.myAddress) s.admin else null)
                    ?: s.members.keys.filter { it != host.myAddress }.randomOrNull()
                    ?: continue
                requestSync(g.groupId, admin, false)
            }
        }
    }

    companion object {
        /** When the group's lifetime ends. Pure. */
        fun lifetimeEnd(group: GroupEntity): Long =
            group.createdAt + group.lifetimeDays * 24L * 60L * 60L * 1000L

        /** When the admin counts as absent if not seen since. */
        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 24L * 60L * 60L * 1000L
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
        if (group.lastSyncAt >= deadline || now >= deadline + 7L * 24 * 60 * 60 * 1000) {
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

}
