package nl.jalnevia.app.group

import android.util.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupRequestKind
import nl.jalnevia.app.data.db.GroupStatus

class GroupManager(
    private val dao: GroupDao,
    private val host: Host,
    /** Serialiseert mutaties. */
    private val lock: Mutex,
) {

    /**
     * Invite-antwoord van de genodigde. De uitnodiging wordt verwijderd; accepteren
     * maakt een JOINING-stub aan, tenzij de groep al ACTIVE is. Het antwoord gaat
     * naar de uitnodiger.
     */
    suspend fun answerInvite(groupId: String, inviter: String, accept: Boolean): Unit = lock.withLock {
        val invite = dao.getRequest(groupId, inviter, GroupRequestKind.INVITE) ?: return@withLock
        // The invite is deleted before the accept check, so an accept for an already-active group
        // consumes it without sending a reply.
        dao.deleteRequest(groupId, inviter, GroupRequestKind.INVITE)
        if (accept) {
            // Al actief lid: geen stub aanmaken en geen antwoord sturen.
            val existing = dao.getGroup(groupId)
            if (existing != null && existing.status == GroupStatus.ACTIVE) return@withLock
            // A previous mySeq is kept so a re-join does not restart the sequence at 0, but
            // createdAt is reset to now.
            dao.upsertGroup(
                GroupEntity(
                    id = groupId,
                    status = GroupStatus.JOINING,
                    name = invite.groupName,
                    mySeq = existing?.mySeq ?: 0L,
                    admin = inviter,
                    createdAt = System.currentTimeMillis(),
                ),
            )
        }
        // Both accept and decline send a reply to the inviter.
        queue(
            groupId,
            listOf(inviter),
            GroupWire.InviteReply(accept, host.selfIdentity()),
        )
    }

    /** Join-verzoek beantwoorden: weigeren stuurt DECLINED terug, goedkeuren laat het lid toe. */
    suspend fun answerJoinRequest(groupId: String, requester: String, approve: Boolean): Unit = lock.withLock {
        val req = dao.getRequest(groupId, requester, GroupRequestKind.JOIN_REQUEST) ?: return@withLock
        // The request is removed first, so a missing or unreadable memberInfo drops it with no
        // reply to the requester.
        dao.deleteRequest(groupId, requester, GroupRequestKind.JOIN_REQUEST)
        if (!approve) {
            queue(groupId, listOf(requester), GroupWire.JoinResult(JoinResultCode.DECLINED))
            return@withLock
        }
        val memberInfo = req.memberInfo ?: return@withLock
        // Onleesbare ledeninfo wordt stil genegeerd.
        val identity = runCatching {
            PairingCodec.decodeIdentityBinary(Base64.decode(memberInfo, Base64.NO_WRAP))
        }.getOrNull() ?: return@withLock
        admit(groupId, identity, null)
    }

    /**
     * Days are converted to milliseconds, so 30 days adds 2_592_000_000 ms.
     */
    companion object {
        /** Einde van de levensduur: aanmaakmoment plus lifetimeDays. */
        fun lifetimeEnd(group: GroupEntity): Long =
            group.createdAt + group.lifetimeDays * 86_400_000L

        /** Absence-deadline: laatste admin-activiteit plus absenceDays. */
        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * 86_400_000L
    }
}
