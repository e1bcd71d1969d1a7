package nl.jalnevia.app.group

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupReceiptEntity
import nl.jalnevia.app.data.db.PendingOutgoingKind

class GroupManager(
    private val scope: CoroutineScope,
    private val dao: GroupDao,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
    private val host: Host,
) {
    private val lock = Mutex()

    /** Handles a group envelope from [from] under [lock], then acks its delivery id. */
    fun onEnvelope(from: String, envelope: MessageEnvelope.Group) {
        scope.launch {
            // Starts true so that a failing handle() still sends the ack.
            var ack = true
            try {
                ack = lock.withLock { handle(from, envelope) }
            } catch (e: Exception) {
                // Failures are only logged; the envelope is still acked.
                Log.e("GroupManager", "Group message from $from failed", e)
            }
            // The ack goes out only when handle() returned true, and it is sent after the lock is
            // released.
            if (ack) {
                host.sendDirect(from, MessageEnvelope.GroupAck(envelope.deliveryId))
            }
        }
    }

    /** [from] acknowledged the outgoing group delivery [deliveryId]: mark it delivered,
     *  note [from] as seen and record receipts for our own events it carried. */
    fun onAck(from: String, deliveryId: String) {
        scope.launch {
            val msg = pendingOutgoingRepository.getById(deliveryId) ?: return@launch
            // Acks for non-group deliveries, or from anyone other than the recipient, are ignored.
            if (msg.kind != PendingOutgoingKind.GROUP || msg.contactAddressName != from) {
                return@launch
            }
            // Marked delivered before the body is decoded, so an undecodable body still counts as
            // delivered.
            pendingOutgoingRepository.delivered(deliveryId)
            dao.noteSeen(from, System.currentTimeMillis())
            // Record a receipt for each of our own type-10 events in the acknowledged envelope.
            val pending = decodePending(msg.text) ?: return@launch
            val events = runCatching { GroupWire.decode(pending.body) }.getOrNull()
                as? GroupWire.Events ?: return@launch
            // Events that fail to parse are skipped without dropping the rest.
            val parsed = events.events.mapNotNull { runCatching { GroupEvent.parse(it) }.getOrNull() }
            for (event in parsed.filter { it.author == host.myAddress && it.type == 10 }) {
                dao.insertReceipt(GroupReceiptEntity(event.eventId, from))
            }
        }
    }

    companion object {
        /** Time (ms) at which the lifetime of [group] ends. */
        fun lifetimeEnd(group: GroupEntity): Long = group.createdAt + group.lifetimeDays * 86_400_000L

        /** Time (ms) at which the admin-absence countdown of [group] ends. */
        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 86_400_000L
    }
}
