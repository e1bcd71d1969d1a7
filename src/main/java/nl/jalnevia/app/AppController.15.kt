package nl.jalnevia.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.crypto.GlareRule
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.crypto.SignalKind
import nl.jalnevia.app.crypto.SignalingMessage
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.transfer.TransferState
import nl.jalnevia.app.transport.WebRtcTransport
import java.security.MessageDigest

class AppController(
    appContext: Context,
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val identityRepository = IdentityRepository(appContext)
    private val identityManager = IdentityManager(identityRepository)
    private val contactRepository = ContactRepository(appContext)
    private val sessionManagers = mutableMapOf<String, SessionManager>()
    private val transport = WebRtcTransport(appContext)
    private val backups = BackupManager(appContext)

    val transferState = MutableStateFlow<TransferState>(TransferState.Sent("before"))
    @Volatile private var activeTransfer: ActiveTransfer? = null
    /** Per-contact createdAt of the last offer handled — a push can arrive late. */
    private val lastOfferCreatedAt = mutableMapOf<String, Long>()

    /** The new device's side of a transfer: wait for the snapshot, check it, confirm it, then restore. */
    private suspend fun runTransferReceive(transfer: ActiveTransfer) {
        val peer = transfer.peer
        // Moves the screen from Connecting to Receiving once the channel to the peer is up.
        val progress = scope.launch {
            while (!isReconnected(peer.addressName)) {
                delay(200L)
            }
            // Only advance from Connecting, so a Failed or later state set meanwhile is not
            // overwritten.
            if (transferState.value == TransferState.Connecting) {
                transferState.value = TransferState.Receiving
            }
        }
        val bytes = withTimeoutOrNull(120000L) { transfer.snapshot.await() }
        // Stop the polling loop whether or not bytes arrived, so it cannot flip the state to
        // Receiving afterwards.
        progress.cancel()
        if (bytes == null) {
            // A null result with the deferred completed means the snapshot arrived but yielded no
            // bytes; otherwise the 120 s (120000 ms) wait ran out.
            val message = if (transfer.snapshot.isCompleted) "The profile arrived damaged. Try again."
            else "Nothing arrived from the old ${transfer.other}. Try again."
            failTransfer(transfer, message)
            return
        }
        val parsed = try {
            ProfileSnapshot.read(bytes, identityRepository)
        } catch (e: Exception) {
            failTransfer(transfer, "The profile couldn't be read: ${e.message}")
            return
        }
        if (parsed.addressName != peer.addressName) {
            failTransfer(transfer, "The other ${transfer.other} sent a different profile than its own.")
            return
        }
        // Lowercase hex, 64 characters for the 32-byte SHA-256 digest.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // The confirmation is capped at 6 s and its result is not checked, so restoring goes ahead
        // even if the old side never hears back.
        withTimeoutOrNull(6000L) { confirmTransferReceived(transfer, peer, digest) }
        Log.d(
            "JalneViaCrypto",
            "Transfer from ${peer.addressName} received (${parsed.contactCount} contacts, " +
                "${parsed.messageCount} messages) \u2014 restoring."
        )
        transferState.value = TransferState.Restoring
        backups.restoreAndRestart(parsed)
    }

    private suspend fun failTransfer(transfer: ActiveTransfer, message: String) {
        Log.w("JalneViaCrypto", "Transfer failed: $message")
        // Only clear the slot if it still holds this transfer; a newer one may have replaced it.
        if (activeTransfer === transfer) {
            activeTransfer = null
        }
        transport.close(transfer.peer.addressName, "transfer ended")
        sessionManagers.remove(transfer.peer.addressName)
        // A peer that was only added for the transfer goes again.
        if (!transfer.peerWasContact) {
            deleteContact(transfer.peer.addressName)
        }
        transferState.value = TransferState.Failed(message)
    }

    private suspend fun clearPushAnnounceIfConfirmed(contact: ContactEntity) {
        // Both timestamps must be set: a pending announcement that has actually been attempted.
        if (contact.pushAnnouncePendingSince == null || contact.pushAnnounceLastAttemptAt == null) {
            return
        }
        Log.d(
            "JalneViaCrypto",
            "Reply from ${contact.addressName} \u2014 they have our current push registration."
        )
        contactRepository.clearPushAnnouncePending(contact.addressName)
        clearSwitchNoticeIfNobodyWaits()
    }

    private suspend fun onIncomingOffer(peer: PairingIdentity, message: SignalingMessage) {
        val addressName = peer.addressName
        val lastCreatedAt = lastOfferCreatedAt[addressName]
        // Strict less-than, so an offer carrying the same createdAt as the last one handled is
        // still processed; only strictly older ones are dropped.
        if (lastCreatedAt != null && message.createdAt < lastCreatedAt) {
            Log.d(
                "JalneViaCrypto",
                "Offer from $addressName is older than one already handled \u2014 a late push, ignoring."
            )
            return
        }
        lastOfferCreatedAt[addressName] = message.createdAt
        // Both sides offered at once: the glare rule decides whose offer is answered.
        val pending = transport.pendingOffer(addressName)
        // A pending offer with the same offerId is our own answer in progress, not glare, so only
        // a different id counts as both sides offering.
        if (pending != null && pending.first != message.offerId) {
            if (!weGiveWayTo(peer)) {
                Log.d("JalneViaCrypto", "Both sides offered \u2014 $addressName gives way, ignoring their offer.")
                return
            }
            Log.d("JalneViaCrypto", "Both sides offered \u2014 giving way to $addressName, answering their offer.")
        }
        val answerSdp = try {
            val answering = transport.isAnswering(addressName, message.offerId)
            // A repeat of an offer we are already answering skips the reset, so the connection
            // being built for it survives.
            if (!answering) {
                forceResetConnection(addressName)
            }
            transport.answerOffer(addressName, message.offerId, message.sdp)
        } catch (e: Exception) {
            Log.e("JalneViaCrypto", "Couldn't answer $addressName's offer", e)
            return
        }
        sendSignal(peer, SignalKind.ANSWER, message.offerId, answerSdp)
    }

    private fun weGiveWayTo(peer: PairingIdentity): Boolean {
        val ourKey = identityManager.store.identityKeyPair.publicKey.serialize()
        val theirKey = peer.identityKey.serialize()
        return GlareRule.weGiveWay(ourKey, theirKey)
    }
}
