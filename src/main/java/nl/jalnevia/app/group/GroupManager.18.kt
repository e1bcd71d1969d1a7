package nl.jalnevia.app.group

import android.util.Base64
import java.util.UUID
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupEventEntity
import nl.jalnevia.app.data.db.PendingOutgoingKind

class GroupManager(
    private val dao: GroupDao,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
    private val host: Host,
    /** Debug: addresses that group event fan-out skips. */
    val debugSkipRecipients: Set<String> = emptySet(),
) {

    /**
     * Stream events advance this member's own seq. Other events carry seq 0 and rederive group
     * state once stored.
     */
    private suspend fun author(group: GroupEntity, body: GroupEvent.Body, stream: Boolean): GroupEvent {
        val ts = System.currentTimeMillis()
        // Stream events take the next seq; all other events get seq 0.
        val seq = if (stream) (dao.getGroup(group.groupId)?.mySeq ?: group.mySeq) + 1 else 0L
        val event = GroupEvent.create(group.groupId, host.myAddress, seq, ts, body, host.signingKey())
        // Re-read the row after building the event so the patch lands on the latest stored values.
        // The passed group is used only if the row is gone.
        val current = dao.getGroup(group.groupId) ?: group
        val patched = current.copy(
            mySeq = if (stream) seq else current.mySeq,
            adminLastActiveAt = if (host.myAddress == current.adminAddressName) {
                ts
            } else {
                current.adminLastActiveAt
            },
            lastActivityAt = ts,
            updatedAt = ts,
        )
        dao.upsertGroup(patched)
        store(event)
        // Rederive reads stored state events, so it must run after store.
        if (!stream) rederive(group.groupId)
        return event
    }

    private suspend fun store(event: GroupEvent) {
        dao.insertEvent(
            GroupEventEntity(
                eventId = event.eventId,
                groupId = event.groupId,
                author = event.author,
                seq = event.seq,
                ts = event.timestamp,
                type = event.type,
                isState = event.isState,
                raw = event.raw,
                receivedAt = System.currentTimeMillis(),
            ),
        )
    }

    private suspend fun fanOut(
        groupId: String,
        event: GroupEvent,
        except: List<String> = emptyList(),
        alsoTo: List<String> = emptyList(),
    ) {
        val group = dao.getGroup(groupId) ?: return
        val recipients = (dao.getMembers(groupId).map { it.addressName } + alsoTo)
            .distinct().filter { it != host.myAddress && it !in except }
        if (recipients.isEmpty()) return
        queue(groupId, recipients, GroupWire.Events(listOf(event.raw), stateHash = group.stateHash))
    }

    private suspend fun queue(groupId: String, recipientsIn: List<String>, wire: GroupWire) {
        // The debug skip list applies only to event batches; other wire types still reach every
        // recipient.
        val recipients = if (wire is GroupWire.Events) {
            recipientsIn.filter { it !in debugSkipRecipients }
        } else {
            recipientsIn
        }
        if (recipients.isEmpty()) return
        val binary = wire.encode()
        val ts = System.currentTimeMillis()
        for (recipient in recipients) {
            // Each recipient gets its own envelope with a fresh id.
            val logicalId = "g:$groupId:${UUID.randomUUID()}"
            val payload = Base64.encodeToString(
                MessageEnvelopeCodec.encode(
                    MessageEnvelope.Group(id = logicalId, groupId = groupId, binary = binary),
                ),
                Base64.NO_WRAP,
            )
            pendingOutgoingRepository.stage(
                recipient = recipient,
                id = logicalId,
                ts = ts,
                payload = payload,
                expiresAt = ts + 15_000L,
                kind = PendingOutgoingKind.GROUP,
            )
        }
        host.startDelivery(recipients)
    }

    /** Packs events into chunks of up to 48000 bytes; a single event is never split. */
    private fun chunked(events: List<ByteArray>): List<List<ByteArray>> {
        val chunks = ArrayList<MutableList<ByteArray>>()
        var size = 0
        for (event in events) {
            // An event over 48000 bytes still gets a chunk of its own that exceeds the limit.
            // Sizes 30000, 20000, 10000 give [30000] and [20000, 10000]. Empty input gives no
            // chunks.
            if (chunks.isEmpty() || size + event.size > 48_000) {
                chunks.add(ArrayList())
                size = 0
            }
            chunks.last().add(event)
            size += event.size
        }
        return chunks
    }

    private suspend fun loadState(groupId: String): GroupState {
        // Rows that fail to parse are dropped, so state derives from readable events only.
        val events = dao.getStateEvents(groupId).mapNotNull { row ->
            runCatching { GroupEvent.parse(row.raw) }.getOrNull()
        }
        return GroupState.derive(groupId, events)
    }

    companion object {
        /**
         * 86_400_000 ms is one day, so 30 days adds 2,592,000,000 ms.
         */
        fun lifetimeEnd(group: GroupEntity): Long =
            group.createdAt + group.lifetimeDays * 86_400_000L

        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 86_400_000L
    }
}
