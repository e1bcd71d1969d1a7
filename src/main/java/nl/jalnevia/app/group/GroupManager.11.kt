package nl.jalnevia.app.group

import android.content.Context
import android.util.Base64
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.GroupRequestEntity
import nl.jalnevia.app.data.db.GroupRequestKind
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.notifications.NotificationHelper

class GroupManager(
    private val context: Context,
    private val dao: GroupDao,
    private val host: Host
) {

    /**
     * Answers a join request from [from]: an existing member just gets the current state, a wrong
     * secret is refused with BAD_CODE, and otherwise the request is admitted, recorded for approval,
     * redirected to the admin, or refused as invite-only according to the group's join mode.
     */
    private suspend fun onJoinRequest(group: GroupEntity, state: GroupState, from: String, request: GroupWire.JoinRequest) {
        val groupId = group.groupId
        // Membership is checked before the secret, so an existing member is never refused, even
        // with a wrong or outdated secret.
        if (state.isMember(from)) {
            // Already a member: just resend the state.
            sendStateTo(groupId, from)
            return
        }
        // This is an exact, case-sensitive string comparison of the hex secrets.
        if (request.secretHex != state.settings.secretHex) {
            queue(groupId, listOf(from), GroupWire.JoinResult(JoinResultCode.BAD_CODE))
            return
        }
        when (state.settings.joinMode) {
            // Only a non-admin passes settingsEventId; the admin admitting directly passes null.
            GroupJoinMode.OPEN -> admit(groupId, request.member, if (state.admin != host.myAddress) state.settingsEventId else null)
            GroupJoinMode.APPROVAL -> if (state.admin == host.myAddress) {
                // The joiner's identity is stored as unwrapped Base64 so it can be admitted later.
                dao.upsertRequest(
                    GroupRequestEntity(
                        groupId, from, GroupRequestKind.JOIN_REQUEST, request.member.displayName,
                        group.name, Base64.encodeToString(PairingCodec.encodeIdentityBinary(request.member), Base64.NO_WRAP),
                        System.currentTimeMillis()
                    )
                )
                // PENDING is sent only after the request has been stored.
                queue(groupId, listOf(from), GroupWire.JoinResult(JoinResultCode.PENDING))
                NotificationHelper.notifyGroupEvent(
                    context, groupId, group.name,
                    contactLabel(request.member.displayName) + " asks to join"
                )
            } else {
                // Not the admin: redirect the joiner to the admin, if the admin's identity is known.
                val admin = state.members[state.admin]?.identity ?: return
                queue(groupId, listOf(from), GroupWire.JoinRedirect(admin, state.settings.name))
            }
            GroupJoinMode.PRIVATE -> queue(groupId, listOf(from), GroupWire.JoinResult(JoinResultCode.INVITE_ONLY))
        }
    }

}
