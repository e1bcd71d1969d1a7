package nl.jalnevia.app.group

import android.content.Context
import java.util.UUID
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupReceiptEntity
import nl.jalnevia.app.data.db.GroupRequestEntity
import nl.jalnevia.app.data.db.GroupRequestKind
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.notifications.NotificationHelper
import org.signal.libsignal.protocol.ecc.ECPrivateKey

class GroupManager(
    private val context: Context,
    private val dao: GroupDao,
    private val contactRepository: ContactRepository,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
    private val host: Host,
) {
    /**
     * Everything the manager needs from the messaging service.
     */
    interface Host {
        fun startDelivery(addressNames: List<String>)

        fun sendDirect(addressName: String, envelope: MessageEnvelope): Boolean

        fun selfIdentity(): PairingIdentity

        val myAddress: String

        fun signingKey(): ECPrivateKey

        /** Shows a system notice. */
        fun notice(text: String)

        /** Asks for the profile picture of [addressName]. */
        fun requestProfilePicture(addressName: String)
    }

    /**
     * The result of folding one batch of events into a group.
     *
     * - [gap]: some events could not be applied yet.
     * - [unknownAuthor]: an event was signed by someone who is no member.
     */
    private class IngestResult(
        val gap: Boolean,
        val unknownAuthor: Boolean,
    )

    /**
     * Routes a decrypted group envelope from [from] to the handling of its wire message.
     */
    private suspend fun handle(from: String, envelope: MessageEnvelope.Group): Boolean {
        val groupId = envelope.groupId
        val wire = GroupWire.decode(envelope.body)
        val now = System.currentTimeMillis()
        /**
         * Every group envelope marks the sender as seen, even one that is then dropped, so a Ping
         * has an effect.
         */
        dao.noteSeen(from, now)
        val group = dao.getGroup(groupId)

        // --- Invitation from a known contact. ---
        if (wire is GroupWire.Invite) {
            // An invite for a group we are already active in is dropped without a trace.
            if (group == null || group.status != GroupStatus.ACTIVE) {
                val contact = contactRepository.getByAddressName(from) ?: return true
                // Contacts known only through a group, and blocked contacts, cannot invite. Their
                // invite is still consumed.
                if (contact.groupOnly || contact.isBlocked) return true
                dao.upsertRequest(
                    GroupRequestEntity(
                        groupId = groupId,
                        fromAddressName = from,
                        kind = GroupRequestKind.INVITE,
                        displayName = contact.displayName,
                        groupName = wire.groupName,
                        secretHex = null,
                        receivedAt = now,
                    ),
                )
                NotificationHelper.notifyGroupEvent(
                    context,
                    groupId,
                    wire.groupName,
                    "${contactLabel(contact.displayName)} invited you to this group",
                )
            }
            return true
        }

        // --- Join procedure, non-member side. ---
        when (wire) {
            is GroupWire.JoinResult -> {
                // Only an answer to a join we are still waiting for counts.
                if (group == null ||
                    (group.status != GroupStatus.JOINING && group.status != GroupStatus.AWAITING_APPROVAL)
                ) {
                    return true
                }
                // Any code other than PENDING, including unknown ones, removes the local group
                // row.
                if (wire.result != JoinResultCode.PENDING) {
                    dao.deleteGroup(groupId)
                    host.notice(
                        when (wire.result) {
                            JoinResultCode.BAD_CODE -> "That group code doesn't work any more — ask for a new one."
                            JoinResultCode.FULL -> "${group.name} is full (100 members)."
                            JoinResultCode.INVITE_ONLY -> "${group.name} is invitation only — ask its admin to invite you."
                            JoinResultCode.DECLINED -> "Your request to join ${group.name} was declined."
                            else -> "Couldn't join ${group.name}."
                        },
                    )
                    return true
                }
                // Recording the responder here lets a later Gone from that address call off the
                // join.
                dao.upsertGroup(
                    group.copy(
                        status = GroupStatus.AWAITING_APPROVAL,
                        joinViaAddressName = from,
                        lastSyncAt = now,
                    ),
                )
                return true
            }

            is GroupWire.JoinRedirect -> {
                // Only a redirect from the address we asked to join through is followed.
                if (group != null && group.status == GroupStatus.JOINING && group.joinViaAddressName == from) {
                    contactRepository.ensureGroupMember(wire.admin)
                    // Retargeting the join address means only the admin can cancel the join from
                    // now on. A blank name keeps the old one.
                    dao.upsertGroup(
                        group.copy(
                            joinViaAddressName = wire.admin.addressName,
                            name = wire.groupName.ifBlank { group.name },
                            lastSyncAt = now,
                        ),
                    )
                    // Send the join request to the admin we were pointed at.
                    queue(
                        groupId,
                        listOf(wire.admin.addressName),
                        GroupWire.JoinRequest(group.secretHex, host.selfIdentity()),
                    )
                }
                return true
            }

            is GroupWire.State -> return onState(from, group, groupId, wire)

            else -> Unit
        }

        // --- Gone: the sender tells us the group is over for us. ---
        if (wire is GroupWire.Gone) {
            // Deliveries queued to the sender are dropped before any group check, so this happens
            // even for an unknown group.
            pendingOutgoingRepository.deleteGroupDeliveries(groupId, from)
            if (group == null) return true
            if (group.status == GroupStatus.JOINING || group.status == GroupStatus.AWAITING_APPROVAL) {
                // Only the address we asked to join through can call the join off.
                if (group.joinViaAddressName == from) {
                    dao.deleteGroup(groupId)
                    host.notice("Couldn't join ${group.name} — that group no longer exists.")
                }
                return true
            }
            // A Gone without an end event leaves an active group as it is.
            val endEvent = wire.endEvent ?: return true
            ingest(group, listOf(endEvent), from)
            return true
        }

        // Everything below needs a group we know.
        if (group == null) {
            // Unknown group: ask the sender for its state.
            if (wire is GroupWire.Events || wire is GroupWire.SyncRequest) {
                askForState(groupId, from)
            }
            // Only an Events batch reports false here. Every other message counts as handled.
            return wire !is GroupWire.Events
        }
        /**
         * An ended group answers every remaining message, Pings included, with Gone.
         */
        if (group.status.isEnded()) {
            // The group has ended for us: answer with Gone.
            host.sendDirect(from, MessageEnvelope.Group(UUID.randomUUID().toString(), groupId, goneFor(group).encode()))
            return true
        }
        // Only an active group handles the rest.
        if (group.status != GroupStatus.ACTIVE) return wire !is GroupWire.Events
        val state = loadState(groupId) ?: return true
        val isMember = state.isMember(from)

        when (wire) {
            is GroupWire.Events -> {
                val sendersView = state
                // A sender who is neither member nor removed gets a sync request
                // instead of having the batch applied.
                if (!isMember && sendersView.removals[from] == null) {
                    requestSync(groupId, from, false)
                    return false
                }
                val result = ingest(group, wire.events, from)
                // The sync time is set even when the batch left gaps.
                dao.setLastSyncAt(groupId, now)
                // Sync when something could not be applied or the sender's state
                // hash differs from ours.
                val current = dao.getGroup(groupId)
                if (current != null && current.status == GroupStatus.ACTIVE) {
                    val settled = !result.gap && !result.unknownAuthor &&
                        (wire.stateHash.isEmpty() || wire.stateHash == current.stateHash)
                    if (!settled) requestSync(groupId, from, false)
                }
                // This uses membership as it stood before the batch was applied.
                if (!isMember) {
                    // Tell a removed sender that they are out.
                    host.sendDirect(from, MessageEnvelope.Group(UUID.randomUUID().toString(), groupId, goneFor(group).encode()))
                }
                // Only an unknown author makes the batch report false.
                return !result.unknownAuthor
            }

            is GroupWire.SyncRequest -> {
                // A removed member is told they are not a member. A stranger instead receives our
                // own sync request.
                if (!isMember) {
                    if (state.removals[from] != null) {
                        host.sendDirect(from, MessageEnvelope.Group(UUID.randomUUID().toString(), groupId, notMemberFor(state, from).encode()))
                    } else {
                        // A stranger is not answered; we ask for a sync ourselves.
                        requestSync(groupId, from, false)
                    }
                    return true
                }
                dao.setLastSyncAt(groupId, now)
                answerSync(groupId, from, wire.summary)
                // A reply is never answered with another sync request, which keeps two peers from
                // looping.
                if (wire.isReply) return true
                if (weLack(groupId, wire.summary)) {
                    // The sender holds events we lack: sync back.
                    requestSync(groupId, from, true, true)
                }
            }

            GroupWire.StateRequest -> {
                // Only members get the state.
                if (!isMember) {
                    host.sendDirect(from, MessageEnvelope.Group(UUID.randomUUID().toString(), groupId, notMemberFor(state, from).encode()))
                    return true
                }
                sendStateTo(groupId, from)
            }

            is GroupWire.Receipt -> {
                // Receipts are stored only for events we wrote ourselves.
                val wanted = wire.eventIds.toSet()
                // Scans the whole stream for each receipt. A receipt for someone else's event is
                // ignored.
                dao.getStreamEventsSince(groupId, 0).forEach { event ->
                    if (event.eventId in wanted && event.author == host.myAddress) {
                        dao.insertReceipt(GroupReceiptEntity(event.eventId, from))
                    }
                }
            }

            GroupWire.Ping -> Unit

            // --- Admin side: a join request arrived. ---
            is GroupWire.JoinRequest -> {
                // The request must come from the member it names.
                if (wire.member.addressName != from) return true
                onJoinRequest(group, state, from, wire)
            }

            GroupWire.JoinCancel -> {
                // The request is keyed by the sender, so a sender can only cancel their own
                // request.
                dao.deleteRequest(groupId, from, GroupRequestKind.JOIN_REQUEST)
            }

            // --- Reply to an invitation we sent. ---
            is GroupWire.InviteReply -> {
                // The reply must come from the invited member.
                if (wire.member.addressName != from) return true
                val pending = dao.getRequest(groupId, from, GroupRequestKind.INVITED)
                // Without a pending invite, or when we are not admin, the reply is refused.
                if (pending == null || group.adminAddressName != host.myAddress) {
                    queue(groupId, listOf(from), GroupWire.JoinResult(JoinResultCode.REFUSED))
                    return true
                }
                // The invite record goes first, so a repeated reply finds nothing and is refused.
                dao.deleteRequest(groupId, from, GroupRequestKind.INVITED)
                if (wire.accept) {
                    admit(groupId, wire.member, viaSettingsEventId = null)
                } else {
                    // The name in the reply wins over the one stored with the invite.
                    host.notice("${contactLabel(wire.member.displayName ?: pending.displayName)} declined your invitation to ${group.name}.")
                }
            }

            else -> Unit
        }
        return true
    }
}
