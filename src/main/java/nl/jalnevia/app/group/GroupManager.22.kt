package nl.jalnevia.app.group

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.PendingOutgoingKind

class GroupManager(
    private val dao: GroupDao,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
) {
    /**
     * Mutex is not reentrant: calling debugDump while holding this lock would suspend forever.
     */
    private val lock = Mutex()

    /**
     * Collects a plain-text report of every group, its members, events, recent messages with
     * receipt counts and pending deliveries, followed by all open requests.
     */
    suspend fun debugDump(): String = lock.withLock {
        val sb = StringBuilder()
        for (g in dao.getAllGroups()) {
            val members = dao.getMembers(g.groupId)
            // Takes one snapshot of the message flow instead of collecting it, so the dump
            // finishes.
            val messages = dao.observeMessages(g.groupId).first()
            sb.append("\n${g.groupId} '${g.name}' ${g.status} mode=${g.joinMode} admin=${g.adminAddressName.take(8)} epoch=${g.adminEpoch} ")
            sb.append("absence=${g.absenceEnabled}/${g.absenceDays}d lifetime=${g.lifetimeEnabled}/${g.lifetimeDays}d created=${g.createdAt} ")
            sb.append("adminActive=${g.adminLastActiveAt} lastSync=${g.lastSyncAt} mySeq=${g.mySeq} hash=${g.stateHash.take(8)} msgs=${messages.size} ")
            val stateEvents = dao.getStateEvents(g.groupId).size
            // Shown as state-event count plus all stream events, since the stream query starts at
            // 0.
            sb.append("events=$stateEvents+${dao.getStreamEventsSince(g.groupId, 0L).size}")
            for (m in members) {
                sb.append("\n   member ${m.addressName} '${m.displayName}' admin=${m.isAdmin} hidden=${m.hiddenByMe} lastSeen=${m.lastSeenAt}")
            }
            // event ID -> number of members that acknowledged it
            val receipts = dao.observeReceiptCounts(g.groupId).first().associate { it.eventId to it.count }
            for (msg in messages.takeLast(5)) {
                // Only outgoing messages show receipts, and a message with no receipt row shows 0.
                val received = if (msg.outgoing) " [received by ${receipts[msg.eventId] ?: 0}]" else ""
                sb.append("\n   msg ${msg.author.take(8)}: ${msg.text}$received")
            }
            val pending = pendingOutgoingRepository.getAll().filter {
                // The trailing colon keeps group "ab" from matching deliveries of group "abc".
                it.kind == PendingOutgoingKind.GROUP && it.messageId.startsWith("g:${g.groupId}:")
            }
            if (pending.isNotEmpty()) {
                // Counts are keyed by the first 8 characters, so contacts sharing that prefix are
                // counted together.
                val byContact = pending.groupBy { it.contactAddressName.take(8) }.mapValues { it.value.size }
                sb.append("\n   pending deliveries: $byContact")
            }
        }
        for (r in dao.observeRequests().first()) {
            sb.append("\nrequest ${r.kind} ${r.groupId} from ${r.addressName} '${r.displayName}'")
        }
        sb.toString()
    }
}
