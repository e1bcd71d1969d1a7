package nl.jalnevia.app.group

import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupStatus

class GroupManager(
    private val dao: GroupDao,
    private val contactRepository: ContactRepository,
    private val host: Host,
) {
    companion object {
        const val MAX_MEMBERS = 100
    }

    // ---- member operations -----------------------------------------------

    /**
     * Removes [addressName] by signing a Remove control.
     * Does nothing for the own address or an address that is not a member.
     */
    private suspend fun removeMember(groupId: String, addressName: String, reason: RemoveReason) {
        val admin = adminGroup(groupId) ?: return
        val state = loadState(groupId) ?: return
        val entry = state.members[addressName] ?: return
        if (addressName == host.myAddress) return
        // The Remove references the member's own admission event id.
        val body = GroupEvent.Body.Remove(state.adminEpoch, addressName, entry.admissionEventId, reason)
        val event = author(admin, body, stream = false)
        fanOut(groupId, event, onlyRecipients = listOf(addressName))
    }

    // ---- admission (admin) -------------------------------------------------

    private suspend fun admit(groupId: String, member: PairingIdentity, viaSettingsEventId: String?) {
        val group = dao.getGroup(groupId) ?: return
        // Groups that are not ACTIVE ignore admissions silently.
        if (group.status != GroupStatus.ACTIVE) return
        val state = loadState(groupId) ?: return
        // Admitting an existing member is a no-op apart from re-sending the state.
        if (state.isMember(member.addressName)) {
            // Already a member: re-send the state, no events.
            sendStateTo(groupId, member.addressName)
            return
        }
        // The cap counts current members, so at 100 a joiner only gets FULL and no Admit event is
        // authored.
        if (state.members.size >= MAX_MEMBERS) {
            queue(groupId, listOf(member.addressName), GroupWire.JoinResult(JoinResultCode.FULL))
            return
        }
        // Make sure the new member is known as a group contact.
        contactRepository.ensureGroupMember(member)
        // A settings-based admission uses epoch -1 and no longer uses the current admin epoch;
        // without a settings id the field is sent as an empty string.
        val body = GroupEvent.Body.Admit(
            adminEpoch = if (viaSettingsEventId != null) -1 else state.adminEpoch,
            member = member,
            viaSettingsEventId = viaSettingsEventId ?: "",
        )
        val event = author(group, body, stream = false)
        fanOut(groupId, event, recipients = listOf(member.addressName))
        sendStateTo(groupId, member.addressName)
    }

    /** Sends the group's state events to [addressName] in chunks. */
    private suspend fun sendStateTo(groupId: String, addressName: String) {
        val events = dao.getStateEvents(groupId).map { it.raw }
        // Highest sequence already stored from this address in the group, or 0 when none.
        val highestSeq = dao.maxSeqOf(groupId, addressName) ?: 0L
        for (chunk in chunked(events)) {
            queue(
                groupId,
                listOf(addressName),
                GroupWire.State(chunk, highestSeq),
            )
        }
    }

}
