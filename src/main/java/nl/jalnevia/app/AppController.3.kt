package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.jalnevia.app.call.CallManager
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.transport.FileTransferManager
import nl.jalnevia.app.transport.WebRtcTransport
import nl.jalnevia.app.ui.common.NoticeCenter

/**
 * Owns the peer session and wires transport ↔ crypto together.
 */
class AppController(
    internal val scope: CoroutineScope,
    context: Context,
    internal val identityManager: IdentityManager,
    identityRepository: IdentityRepository,
    internal val contactRepository: ContactRepository,
    messageRepository: MessageRepository,
    pendingOutgoingRepository: PendingOutgoingRepository,
    groupDao: GroupDao,
    var myIdentityCode: String,
    var onPeerIdentityKnown: () -> Unit = {},
    var onSessionEstablished: () -> Unit = {},
    var onPairingRejected: (String) -> Unit = {},
    var onPeerCleared: () -> Unit = {},
) {

    @Volatile
    private var activeTransfer: ActiveTransfer? = null

    @Volatile
    var debugDropNextBundle: Boolean = false

    @Volatile
    var debugSkipPictureSendsUntil: Long = 0L

    private var peerIdentity: PairingIdentity? = null

    fun getPeerAddressName(): String? = peerIdentity?.addressName

    internal var selfNtfyBlockedUntil: Long? = null

    // Address name of the chat currently on screen, or null; switching to a chat marks it read.
    var visibleContactAddressName: String? = null
        set(value) {
            // Setting null or the same address name again never marks anything read; only
            // switching to a different, non-null chat does.
            val changed = value != field && value != null
            field = value
            if (changed) scope.launch { markChatRead(value!!) }
        }

    /** One session per peer, keyed by addressName. */
    internal val sessionManagers = mutableMapOf<String, SessionManager>()

    val sendState = mutableStateOf<SendState>(SendState.Idle)

    val deliveredTick = mutableIntStateOf(0)

    val notices = NoticeCenter()

    private fun notifyFailure(text: String) {
        notices.show(text)
    }

    private fun isSelfNtfyBlockedNow(): Boolean {
        val until = selfNtfyBlockedUntil
        // Null means not blocked; a blocked-until time equal to now also counts as expired.
        return until != null && until > System.currentTimeMillis()
    }

    val reshareState = mutableStateOf(ReshareState())

    internal val pendingProfilePictureRequestIds = mutableSetOf<String>()

    private val pendingIncomingData = mutableMapOf<String, MutableList<ByteArray>>()

    val transport = WebRtcTransport(
        onDataReceived = ::onDataReceived,
        // A link stays in use while a file transfer or a call with that peer is running.
        isBusy = { fileTransferManager.isActive(it) || callManager.isInCallWith(it) },
    )

    internal val fileTransferManager = FileTransferManager(
        transport = transport,
        sessionFor = { sessionManagers[it] },
        onFileTransferComplete = { addressName, messageId, fileName, mimeType, bytes, verified ->
            if (mimeType == "application/x-jalnevia-profile") {
                // A profile snapshot is handed to the waiting receiver, or null when it failed verification.
                val transfer = activeTransfer
                // A profile snapshot is accepted only while we are receiving one from this same
                // peer; an unverified one completes the wait with null instead of leaving it
                // hanging.
                if (transfer?.role == TransferCode.Role.RECEIVE && transfer.peer.addressName == addressName) {
                    transfer.snapshot.complete(if (verified) bytes else null)
                } else {
                    Log.w(TAG, "A profile transfer from $addressName arrived while not receiving one — dropped.")
                }
            } else {
                // A linked computer's files are routed before the profile-picture check, so a
                // matching request id from that device never reaches storeProfilePicture.
                val known = contactsCache.find { it.addressName == addressName }
                if (known?.linkDevice == true) {
                    // Files from a linked computer go to the LinkManager instead of the chat.
                    if (verified) {
                        link.onComputerFile(messageId, fileName, mimeType, bytes)
                    } else {
                        Log.e(TAG, "A file from the linked computer failed its SHA-256 check — dropped.")
                    }
                } else if (pendingProfilePictureRequestIds.contains(messageId)) {
                    if (verified) scope.launch { storeProfilePicture(addressName, messageId, bytes) }
                    else Log.e(TAG, "Received a profile picture from $addressName but SHA-256 verification failed — discarding.")
                } else if (!verified) {
                    Log.e(TAG, "Received $fileName from $addressName but SHA-256 verification failed — not saving or recording.")
                } else {
                    scope.launch { saveReceivedFile(addressName, messageId, fileName, mimeType, bytes) }
                }
            }
        },
    )

    private val callManager = CallManager(context)

    internal var contactsCache: List<ContactEntity> = emptyList()

    private val link = LinkManager(context, scope)

    internal fun isLinkAlive(addressName: String) = transport.isOpen(addressName)

    private fun onDataReceived(addressName: String, data: ByteArray) {
        val session = sessionManagers[addressName]
        if (session == null) {
            Log.w(TAG, "Received ${data.size}B of data from $addressName with no active session yet — buffering.")
            val pending = pendingIncomingData.getOrPut(addressName) { mutableListOf() }
            // Only the first buffered packet starts the repair timer; once the repair clears the
            // buffer, the next arrival starts a new one.
            if (pending.isEmpty()) repairOneSidedSessionIfStillMissing(addressName)
            // At most 20 packets are buffered per peer; anything past that is dropped without a
            // log entry.
            if (pending.size < 20) pending.add(data)
            return
        }
        decryptAndHandleIncoming(session, addressName, data)
    }

    /** Verifies a peer's pre-key bundle against the stored contacts and establishes an outgoing session with it. */
    private fun handleIncomingBundle(addressName: String, data: ByteArray) {
        try {
            val bundle = PairingCodec.decodeBundle(data)
            val incomingIdentityKeyBytes = bundle.identityKey.serialize()

            val known = contactsCache.find { it.identityKeyBytes.contentEquals(incomingIdentityKeyBytes) }
            if (known == null) {
                Log.e(TAG, "Received a bundle whose identity key doesn't match any stored contact — ignoring.")
                return
            }
            // The key match alone could let one contact's bundle set up a session on another
            // contact's connection, so the connection's address name must match too.
            if (known.addressName != addressName) {
                Log.e(TAG, "Bundle on $addressName's connection carries ${known.addressName}'s identity key — ignoring.")
                return
            }
            if (known.isBlocked) return

            val peerIdentity = contactRepository.toPairingIdentity(known)
            // A second bundle never replaces an existing session; a resync has to remove the old
            // session first.
            if (sessionManagers.containsKey(peerIdentity.addressName)) {
                Log.d(TAG, "Ignoring redundant bundle from ${peerIdentity.addressName} — session already established.")
                return
            }
            val session = SessionManager(identityManager, peerIdentity.addressName)
            session.establishOutgoing(bundle)
            // The session is stored only after establishOutgoing returns, so a throwing bundle
            // leaves no half-built session behind.
            sessionManagers[peerIdentity.addressName] = session
            Log.d(TAG, "Session established with verified peer ${peerIdentity.addressName}")
            if (!known.hasConnected) scope.launch { contactRepository.setHasConnected(peerIdentity.addressName) }

            // The callback fires only when the session is with the currently selected peer; other
            // peers still get the flush below.
            if (peerIdentity.addressName == this.peerIdentity?.addressName) onSessionEstablished()
            flushPendingOnSession(peerIdentity.addressName)

            // Only now — a session exists, so this can be decrypted and handled.
            pendingIncomingData.remove(peerIdentity.addressName)?.forEach { decryptAndHandleIncoming(session, peerIdentity.addressName, it) }
        } catch (e: Exception) {
            // Decode and session errors are logged and swallowed, so a bad bundle never takes down
            // the data callback.
            Log.e(TAG, "Bundle processing failed", e)
        }
    }

    /** Replaces a stale session with the peer's new bundle and answers with our own bundle. */
    private fun handleSessionResyncRequest(addressName: String, data: ByteArray) {
        Log.w(TAG, "Session resync bundle from $addressName — our previous session for them was stale, replacing it.")
        // Without this removal, handleIncomingBundle would treat the new bundle as redundant and
        // keep the stale session.
        sessionManagers.remove(addressName)
        handleIncomingBundle(addressName, data)
        // Our fresh bundle is sent whether or not the incoming one was accepted above.
        transport.send(addressName, 2.toByte(), PairingCodec.encodeBundle(identityManager.createPairingBundle()))
    }

    /** If data keeps arriving without a session for 2 seconds, drops it and asks the peer for a resync. */
    private fun repairOneSidedSessionIfStillMissing(addressName: String) {
        scope.launch {
            delay(2000L)
            // The retry is skipped if a bundle arrived during the delay, or if the buffer was
            // already consumed.
            if (sessionManagers[addressName] == null) {
                val pending = pendingIncomingData[addressName]
                if (!pending.isNullOrEmpty()) {
                    Log.w(TAG, "Still no session with $addressName 2000 ms after their data started arriving — one-sided handshake, asking for a resync.")
                    // Buffered packets are discarded rather than kept, since they belong to the
                    // stale handshake the resync replaces.
                    pendingIncomingData.remove(addressName)
                    requestSessionResyncWith(addressName)
                }
            }
        }
    }

    companion object { private const val TAG = "JalneViaCrypto" }
}
