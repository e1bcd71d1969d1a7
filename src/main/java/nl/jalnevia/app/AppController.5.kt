package nl.jalnevia.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.jalnevia.app.call.CallManager
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.crypto.isLink
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.notifications.NotificationHelper
import nl.jalnevia.app.transport.WebRtcTransport

class AppController(private val context: Context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile
    private var activeTransfer: ActiveTransfer? = null
    var visibleContactAddressName: String? = null

    val identityManager = IdentityManager(context)
    var contactsCache: List<ContactEntity> = emptyList()
    /**
     * The lookup reads contactsCache on each call, so it sees whatever list is assigned later.
     */
    private val transport = WebRtcTransport(
        context = context,
        contactLookup = { addressName -> contactsCache.firstOrNull { it.addressName == addressName } },
        fixedTurn = BuildConfig.JALNEVIA_TURN_URL.takeIf { it.isNotEmpty() },
    )
    private val callManager: CallManager
    private val groups: GroupManager

    val identityRepository = IdentityRepository(context)
    val contactRepository = ContactRepository(context)
    val messageRepository = MessageRepository(context)

    private val lastSessionResyncSentAt = mutableMapOf<String, Long>()
    private fun decryptAndHandleIncoming(sm: SessionManager, addressName: String, bs: ByteArray) {
        try {
            // This shadows the ciphertext parameter with the plaintext.
            val bs = sm.decrypt(bs)
            val env = MessageEnvelopeCodec.decode(bs)
            // Once a peer is linked as one of our own devices, only the link protocol is
            // accepted from them.
            val contact = contactsCache.firstOrNull { it.addressName == addressName }
            // The check runs only after a successful decrypt. An unknown contact (null) is not
            // treated as a linked device.
            if (contact?.linkDevice == true && !env.isLink()) {
                Log.w("JalneViaCrypto",
                    "Ignoring ${env::class.simpleName} from our linked computer $addressName.")
                return
            }
            when (env) {
                is MessageEnvelope.Chat -> onChatReceived(addressName, env)
                is MessageEnvelope.Receipt -> onReceiptReceived(addressName, env)
                is MessageEnvelope.NameRequest -> onNameRequestReceived(addressName, env)
                is MessageEnvelope.NameResponse -> onNameResponseReceived(addressName, env)
                is MessageEnvelope.ProfilePictureRequest ->
                    onProfilePictureRequestReceived(addressName, env)
                is MessageEnvelope.ProfilePictureResponse ->
                    onProfilePictureResponseReceived(addressName, env)
                is MessageEnvelope.ThreadDeleteRequest -> onThreadDeleteRequestReceived(addressName, env)
                is MessageEnvelope.ThreadDeleteAck -> onThreadDeleteAckReceived(addressName, env)
                is MessageEnvelope.ProfileRefreshRequest ->
                    onProfileRefreshRequestReceived(addressName, env)
                is MessageEnvelope.ProfileRefreshResponse ->
                    onProfileRefreshResponseReceived(addressName, env)
                is MessageEnvelope.FileTransfer ->
                    Log.w(
                        "JalneViaCrypto",
                        "Received a FileTransfer envelope via the single-packet path — unexpected, ignoring."
                    )
                is MessageEnvelope.FileIntegrityFailed -> onFileIntegrityFailedReceived(env)
                is MessageEnvelope.TransferReceived -> {
                    // Read the volatile field once, so the checks and complete() act on the same
                    // transfer even if it is replaced meanwhile.
                    val transfer = activeTransfer
                    // This completes only for the sending side of the matching peer and file hash.
                    // A stale or foreign receipt is ignored.
                    if (transfer != null && transfer.role == TransferCode.Role.SEND &&
                        transfer.peer.addressName == addressName && transfer.sha256 == env.sha256
                    ) {
                        transfer.received?.complete(Unit)
                    }
                }
                is MessageEnvelope.TransferFinished -> {
                    val transfer = activeTransfer
                    // The receiving side matches on role and peer only; TransferFinished carries
                    // no hash check here.
                    if (transfer != null && transfer.role == TransferCode.Role.RECEIVE &&
                        transfer.peer.addressName == addressName
                    ) {
                        transfer.finished?.complete(Unit)
                    }
                }
                is MessageEnvelope.TransferHello -> Log.w(
                    "JalneViaCrypto",
                    "Ignoring a TransferHello from $addressName — this phone shows no Transfer QR."
                )
                // This is an object case, matched by equality rather than by type.
                MessageEnvelope.ProfilePictureChanged -> onProfilePictureChangedReceived(addressName)
                is MessageEnvelope.Group -> groups.onEnvelope(addressName, env)
                is MessageEnvelope.GroupAck -> groups.onAck(addressName, env.deliveryId)
                is MessageEnvelope.ReadReceipt -> onReadReceiptReceived(addressName, env)
                is MessageEnvelope.ReadReceiptAck -> onReadReceiptAckReceived(addressName, env)
                is MessageEnvelope.LinkHello,
                is MessageEnvelope.LinkOwner,
                is MessageEnvelope.LinkWelcome,
                is MessageEnvelope.LinkUpdate,
                is MessageEnvelope.LinkUpdateAck,
                is MessageEnvelope.LinkAction,
                is MessageEnvelope.LinkActionAck,
                MessageEnvelope.LinkCatchUp,
                is MessageEnvelope.LinkFileRequest,
                is MessageEnvelope.LinkFileGone,
                MessageEnvelope.LinkUnlinked ->
                    scope.launch { link.onEnvelope(addressName, env) }
                is MessageEnvelope.Unknown ->
                    Log.w(
                        "JalneViaCrypto",
                        "Ignoring an envelope of unknown type ${env.type} from $addressName (sent by a newer version?)."
                    )
                is MessageEnvelope.CallInvite,
                is MessageEnvelope.CallRinging,
                is MessageEnvelope.CallAnswer,
                is MessageEnvelope.CallEnd,
                is MessageEnvelope.CallRestart,
                is MessageEnvelope.CallMediaState -> callManager.onEnvelope(addressName, env)
            }
        } catch (e: Exception) {
            // Decrypt/decode failed: offer the peer a fresh session.
            Log.e("JalneViaCrypto", "Decrypt/decode failed", e)
            // This catch also covers the synchronous parts of the dispatch, so an exception thrown
            // by a handler triggers a resync just like a failed decrypt.
            requestSessionResyncWith(addressName)
        }
    }

    // MARK: - Session resync

    /** Send a peer our current pairing bundle after an undecryptable packet, at most once every 3 seconds. */
    private fun requestSessionResyncWith(addressName: String) {
        // When the transport is closed nothing is sent or recorded, so the 3-second window only
        // starts once a bundle actually goes out.
        if (transport.isOpen(addressName)) {
            val currentTime = System.currentTimeMillis()
            val last = lastSessionResyncSentAt[addressName] ?: 0L
            // The throttle is per address: with failures at 10000, 12000 and 13000 ms, bundles go
            // out at 10000 and 13000 only. A missing entry counts as 0, so the first failure
            // always sends.
            if (currentTime - last < 3000) return
            lastSessionResyncSentAt[addressName] = currentTime
            Log.w(
                "JalneViaCrypto",
                "Requesting a session resync with $addressName — sending them our current bundle."
            )
            val bundle = identityManager.createPairingBundle()
            transport.send(addressName, 5.toByte(), PairingCodec.encodeBundle(bundle))
        }
    }

    private fun onChatReceived(addressName: String, env: MessageEnvelope.Chat) {
        Log.d("JalneViaCrypto", "Decrypted a chat message from $addressName.")

        scope.launch {
            // A group-only contact sending a direct chat is no longer group-only.
            contactsCache.firstOrNull { it.addressName == addressName }?.let {
                if (it.groupOnly) contactRepository.clearGroupOnly(addressName)
            }
            try {
                messageRepository.record(addressName, env.text, false, env.messageId, env.timestamp)
                Log.d("JalneViaCrypto", "Recorded incoming message from $addressName.")
            } catch (e: Exception) {
                Log.e("JalneViaCrypto",
                    "Failed to record incoming message from $addressName — decrypted but not saved", e)
            }
            // This runs after the record attempt and reads the visible contact at that point, so a
            // newly stored message can be marked read.
            if (visibleContactAddressName == addressName) markChatRead(addressName)
        }

        // Ack the delivery.
        startAckResend(addressName, env.messageId)

        // Notify for incoming messages while not actively viewing this contact.
        if (visibleContactAddressName != addressName) {
            // Whether to notify was decided synchronously at receipt, using the visible contact at
            // that moment.
            val contact = contactsCache.firstOrNull { it.addressName == addressName }
            val contactLabel = contact?.displayName.contactLabel()
            scope.launch {
                // Take the preference's current value once per notification.
                val previewsEnabled = identityRepository.observeShowThreadPreview().first()
                NotificationHelper.notifyMessage(
                    context,
                    addressName,
                    contactLabel,
                    env.text,
                    previewsEnabled
                )
            }
        }
    }

}
