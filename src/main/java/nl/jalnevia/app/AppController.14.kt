package nl.jalnevia.app

import android.content.Context
import android.util.Log
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.backup.ProfileWipe
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.transfer.TransferState
import nl.jalnevia.app.transport.FileTransferManager

class AppController(
    private val context: Context,
    private val identityManager: IdentityManager,
    private val identityRepository: IdentityRepository,
    private val contactRepository: ContactRepository,
    private val fileTransferManager: FileTransferManager,
) {
    /** State of the in-progress or most recent transfer-profile flow. */
    val transferState = MutableStateFlow<TransferState>(TransferState.Idle)

    /**
     * SupervisorJob keeps one failed transfer coroutine from cancelling the scope and any later
     * transfer started on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The in-progress transfer, or null. */
    @Volatile
    private var activeTransfer: ActiveTransfer? = null

    /**
     * Validates a scanned transfer code, stores the other phone as a contact, starts the live
     * session, and takes over [transferState].
     *
     * @param myRole what THIS phone does in the flow.
     * @param decoded the decoded transfer code: both the pairing code and the secret.
     * @param other how the other device is named in user-facing messages.
     * @return a user-facing error string on a reject, null once the scan was accepted.
     */
    private suspend fun beginTransfer(
        myRole: TransferCode.Role,
        decoded: TransferCode.Decoded,
        other: String,
    ): String? {
        // Any decode failure is reported to the user as an invalid code.
        val pairing = try {
            PairingCodec.decodeIdentityFromNfc(decoded.pairingCode)
        } catch (e: Exception) {
            return "That wasn't a valid JalneVia code. Try again."
        }

        // An equal address name means the other phone already holds this profile.
        if (pairing.addressName == identityManager.addressName) {
            return "That $other holds this same profile already."
        }
        if (pairing.pushRegistration == null) {
            return if (myRole == TransferCode.Role.SEND) {
                "The new $other has no notification app set up yet. Set one up there first."
            } else {
                "The old $other has no notification app set up."
            }
        }

        // Remember whether the other phone was already a contact before storing it as one.
        val peerWasContact = contactRepository.getByAddressName(pairing.addressName) != null
        contactRepository.upsertFromPairing(pairing, true)

        val transfer = ActiveTransfer(myRole, pairing, peerWasContact, qrSecret = decoded.secret)
        // Set before launching so that resetTransfer cannot put the state back to Idle while this
        // transfer runs.
        activeTransfer = transfer
        transferState.value = TransferState.Connecting
        Log.d(
            "JalneViaCrypto",
            "Transfer started: we ${myRole.name.lowercase()}, other phone ${pairing.addressName}.",
        )

        scope.launch {
            // Only the old (SEND) phone goes on to push the snapshot; the receiving phone stops
            // after proving the code.
            if (proveTransferCode(transfer) && myRole == TransferCode.Role.SEND) {
                runTransferSend(transfer)
            }
        }
        return null
    }

    fun resetTransfer() {
        // Only clears a finished flow; while a transfer is active, its state is left alone.
        if (activeTransfer == null) {
            transferState.value = TransferState.Idle
        }
    }

    private suspend fun proveTransferCode(transfer: ActiveTransfer): Boolean {
        val peer = transfer.peer
        val reachable = waitForReconnect(peer)
        if (!reachable) {
            failTransfer(transfer, "Couldn't reach the other device. Keep both online with Transfer open, and try again.")
            return false
        }
        // Send the hello three times, 300 ms apart.
        repeat(3) {
            // qrSecret always comes from the scanned code in beginTransfer, so it is set here.
            sendEnvelope(transfer.peer.addressName, MessageEnvelope.TransferHello(transfer.qrSecret!!))
            delay(300)
        }
        return true
    }

    /**
     * OLD side: sends the profile snapshot to the new phone, waits for its confirmation, tells it
     * the transfer finished, and then wipes and restarts this phone.
     */
    private suspend fun runTransferSend(transfer: ActiveTransfer) {
        val peer = transfer.peer
        val reachable = waitForReconnect(peer)
        if (!reachable) {
            failTransfer(transfer, "Couldn't reach the new ${transfer.other}. Keep both ${transfer.other}s online with the Transfer view open, and try again.")
            return
        }
        transferState.value = TransferState.Sending

        // Leave the new phone out of the snapshot unless it was already a contact.
        val exclude = if (transfer.peerWasContact) null else peer.addressName
        val snapshot = withContext(Dispatchers.IO) {
            ProfileSnapshot.create(context, identityRepository, exclude)
        }
        // Lowercase hex, two characters per byte (byte 0x0f becomes "0f"), so 64 characters for
        // SHA-256. It is sent in TransferFinished.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(snapshot)
            .joinToString("") { "%02x".format(it) }
        transfer.sha256 = sha256

        // Turns the send callback into a value this coroutine can suspend on until the file send
        // reports its result.
        val deferred = CompletableDeferred<Boolean>()
        fileTransferManager.sendFile(
            peer.addressName,
            "transfer-${UUID.randomUUID()}",
            "profile",
            "application/x-jalnevia-profile",
            snapshot,
        ) { ok -> deferred.complete(ok) }
        // Failing here returns before any wipe, so this phone keeps its profile.
        if (!deferred.await()) {
            failTransfer(transfer, "Sending stopped halfway. Nothing was removed from this phone \u2014 try again.")
            return
        }

        transferState.value = TransferState.WaitingForConfirmation
        // Waits up to 60 s; withTimeoutOrNull yields null when no confirmation arrives in time.
        val confirmed = withTimeoutOrNull(60000L) {
            transfer.confirmation.await()
        }
        if (confirmed == null) {
            failTransfer(
                transfer,
                "The new ${transfer.other} didn't confirm. Nothing was removed from this phone. If the new ${transfer.other} did get your profile, this phone notices that soon and offers to clear itself.",
            )
            return
        }

        Log.d("JalneViaCrypto", "Transfer confirmed by ${peer.addressName} \u2014 clearing this phone.")
        transferState.value = TransferState.Clearing
        // Sent before the wipe, because once wipeAndRestart runs this phone cannot resend it.
        repeat(3) {
            sendEnvelope(peer.addressName, MessageEnvelope.TransferFinished(sha256))
            delay(300)
        }
        // Reached only after the new phone confirmed, so the profile is removed only once the
        // other side has it.
        ProfileWipe.wipeAndRestart(context, identityRepository)
    }

}
