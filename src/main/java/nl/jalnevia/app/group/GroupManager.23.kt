package nl.jalnevia.app.group

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity
import org.signal.libsignal.protocol.ecc.ECPrivateKey

class GroupManager internal constructor(
    private val scope: CoroutineScope,
    private val dao: GroupDao,
) {
    private val lock = Mutex()

    interface Host {
        val myAddress: String
        fun selfIdentity(): PairingIdentity
        fun signingKey(): ECPrivateKey
        /** Sends an envelope directly to one member. */
        fun sendDirect(addressName: String, envelope: MessageEnvelope): Boolean
        fun startDelivery(addressNames: List<String>)
        fun requestProfilePicture(addressName: String)
        fun notice(text: String)
    }

    // ---- Lifecycle ----

    /** Debug-only: shifts a group's stored timestamps back by [days] for time-travel testing. */
    suspend fun debugShift(groupId: String, what: String, days: Long) {
        // For example, 2 days gives an offset of 172,800,000 ms.
        val offset = days * 86_400_000L
        // Holding the lock keeps the read and rewrite of a group row from interleaving with other
        // updates.
        lock.withLock {
            // An unknown group, an unknown member or an unmatched `what` changes nothing.
            val g = dao.getGroup(groupId) ?: return
            when {
                what == "adminactive" -> dao.upsertGroup(g.copy(adminLastActiveAt = g.adminLastActiveAt - offset))
                what == "created" -> dao.upsertGroup(g.copy(createdAt = g.createdAt - offset))
                what == "lastsync" -> dao.upsertGroup(g.copy(lastSyncAt = g.lastSyncAt - offset))
                what == "myauthored" -> dao.upsertGroup(g.copy(myLastAuthoredAt = g.myLastAuthoredAt - offset))
                what.startsWith("member:") -> {
                    val addr = what.removePrefix("member:")
                    val m = dao.getMembers(groupId).firstOrNull { it.addressName == addr } ?: return
                    dao.upsertMembers(listOf(m.copy(
                        joinedAt = m.joinedAt - offset, lastSeenAt = m.lastSeenAt - offset,
                    )))
                }
            }
        }
    }

    // ---- Background loop ----

    fun start() {
        scope.launch {
            while (true) {
                try {
                    periodicCheck()
                } catch (e: Exception) {
                    Log.e("GroupManager", "Group check failed", e)
                }
                // The wait follows the check, so a failed check still waits a full hour (3,600,000
                // ms) before retrying. Cancelling the scope ends the loop here.
                delay(3_600_000L)
            }
        }
    }

    companion object {
        private const val DAY_MS = 86_400_000L

        /**
         * For example, lifetimeDays = 30 ends 2,592,000,000 ms after createdAt.
         */
        fun lifetimeEnd(group: GroupEntity): Long = group.createdAt + group.lifetimeDays * DAY_MS
        fun absenceDeadline(group: GroupEntity): Long =
            group.adminLastActiveAt + group.absenceDays * DAY_MS
    }

    private class IngestResult(val gap: Boolean, val unknownAuthor: Boolean)
}
