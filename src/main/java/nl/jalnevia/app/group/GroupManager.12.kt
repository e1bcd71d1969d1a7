package nl.jalnevia.app.group

import android.util.Log
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupStatus
import org.signal.libsignal.protocol.ecc.ECPrivateKey

/** The group-chat engine: group membership and state. */
class GroupManager(
    private val dao: GroupDao,
    private val host: Host,
) {
    interface Host {
        val myAddress: String
        fun sendDirect(addressName: String, envelope: MessageEnvelope): Boolean
        fun selfIdentity(): PairingIdentity
        fun signingKey(): ECPrivateKey
        fun startDelivery(addressNames: List<String>)
        fun notice(text: String)
        fun requestProfilePicture(addressName: String)
    }

    /**
     * Maps group id to the time, in epoch ms, we last asked for its state. It lives in memory
     * only, so it is empty after a restart.
     */
    private val stateRequested = mutableMapOf<String, Long>()

    companion object {
        /** Minimum time between two state requests for the same group. */
        private const val STATE_REQUEST_COOLDOWN_MS = 600_000L

        // 86_400_000 ms is one day; for example, a 7-day lifetime ends 604_800_000 ms after
        // createdAt.
        fun lifetimeEnd(group: GroupEntity): Long = group.createdAt + group.lifetimeDays * 86_400_000L
        fun absenceDeadline(group: GroupEntity): Long = group.adminLastActiveAt + group.absenceDays * 86_400_000L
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
        val asked = stateRequested[groupId]?.let { System.currentTimeMillis() - it < 86_400_000L } ?: false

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
                lastActivityAt = now,
                joinedAt = me.joinedAt,
                lastSeenAt = now,
                leftReason = null,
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
        if (last != null && now - last < STATE_REQUEST_COOLDOWN_MS) return
        stateRequested[groupId] = now
        Log.d("GroupManager", "Group $groupId unknown here \u2014 asking $from for it (restored or moved phone?).")
        queue(groupId, listOf(from), GroupWire.StateRequest)
    }
}
