package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.notifications.NotificationHelper
import nl.jalnevia.app.transport.FileTransferManager

/**
 * All lateinit fields must be assigned before any handler runs. The handlers read them directly,
 * and an unset one throws UninitializedPropertyAccessException.
 */
class AppController {
    private var outgoingDelivery: OutgoingDelivery? = null
    internal lateinit var scope: CoroutineScope
    internal lateinit var context: Context
    internal lateinit var identityRepository: IdentityRepository
    internal lateinit var contactRepository: ContactRepository
    internal lateinit var messageRepository: MessageRepository
    internal lateinit var pendingOutgoingRepository: PendingOutgoingRepository
    private lateinit var sendState: MutableState<SendState>
    private lateinit var deliveredTick: MutableIntState
    private lateinit var pendingAckResends: MutableMap<String, Job>
    private lateinit var nameRequestJobs: MutableMap<String, Job>
    private lateinit var profilePictureRequestJobs: MutableMap<String, Job>
    internal lateinit var fileTransferManager: FileTransferManager
    internal lateinit var contactsCache: List<ContactEntity>

    private fun onReceiptReceived(addressName: String, receipt: MessageEnvelope.Receipt) {
        if (receipt.isAckOfAck) {
            // The other side confirms it got our ack — stop re-sending ours.
            Log.d(TAG, "Ack-of-ack for ${receipt.messageId} — stopping our ack resends.")
            // A repeated ack-of-ack finds no job under this id, so remove returns null and nothing
            // is cancelled.
            pendingAckResends.remove(receipt.messageId)?.cancel()
            return
        }
        Log.d(TAG, "Ack for ${receipt.messageId}.")
        // If it confirms the message we are still waiting on, the reliable send is done.
        // (Compared by id, so an ack for an earlier message does not mark the current one delivered.)
        if (outgoingDelivery?.messageId == receipt.messageId) {
            outgoingDelivery = null
            sendState.value = SendState.Idle
            deliveredTick.intValue++
        }
        // Record it as delivered: the outgoing message is looked up by id over the whole outbox,
        // not just the foreground address, and its text is taken from the outbox row itself.
        scope.launch {
            // If no outbox row has this id, nothing is recorded. That is the case for an ack of an
            // already handled message. The ack-of-ack below is still sent.
            val pending = pendingOutgoingRepository.getAll().firstOrNull {
                it.messageId == receipt.messageId
            } ?: return@launch
            // The row is marked delivered before the message is recorded, so a failing record is
            // only logged and not retried here.
            pendingOutgoingRepository.delivered(pending.messageId)
            try {
                messageRepository.record(
                    addressName,
                    pending.text,
                    true,
                    pending.messageId,
                    pending.timestamp,
                )
                Log.d(TAG, "Delivery confirmed for ${pending.messageId} — recorded as sent.")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to record our own delivered message ${pending.messageId}", e)
            }
        }
        // Confirm with an ack-of-ack so the other side stops resending theirs, too.
        sendAckOfAckResend(addressName, receipt.messageId)
    }

    /**
     * The contact asked for our display name: reply with it.
     */
    private fun onNameRequestReceived(addressName: String, request: MessageEnvelope.NameRequest) {
        scope.launch {
            // first() takes the name current at this moment rather than following later changes.
            val displayName = identityRepository.observeDisplayName().first()
            sendEnvelope(addressName, MessageEnvelope.NameResponse(request.requestId, displayName))
        }
    }

    /**
     * Our contact answered with their display name: store it. Only when it actually changed, and
     * name update notifications are enabled, a notification is shown.
     */
    private fun onNameResponseReceived(addressName: String, response: MessageEnvelope.NameResponse) {
        Log.d(TAG, "Name response for ${response.requestId} from $addressName: ${response.displayName}")
        // A duplicate response finds no job to cancel, and the equality check below then skips the
        // notification.
        nameRequestJobs.remove(response.requestId)?.cancel()
        scope.launch {
            // The request id doubles as the outbox id of the name request.
            pendingOutgoingRepository.delivered(response.requestId)
            val contact = contactRepository.getByAddressName(addressName) ?: return@launch
            val oldName = contact.displayName
            if (oldName == response.displayName) return@launch
            contactRepository.setDisplayName(addressName, response.displayName)
            if (identityRepository.observeShowNameUpdateNotifications().first()) {
                NotificationHelper.notifyNameUpdated(
                    context,
                    addressName,
                    contactLabel(oldName),
                    contactLabel(response.displayName),
                )
            }
        }
    }

    private fun onProfilePictureRequestReceived(addressName: String, request: MessageEnvelope.ProfilePictureRequest) {
        scope.launch {
            // For group-only contacts the picture is shared only if sharing in groups is enabled.
            val isContact = contactsCache.firstOrNull { it.addressName == addressName }
            // An address missing from contactsCache counts as not group-only, so the plain picture
            // rule applies.
            val groupOnly = isContact?.groupOnly ?: false
            val picturePath = identityRepository.observeProfilePicturePath().first()
            // Because of the short-circuit, the group-sharing setting is read only for group-only
            // contacts.
            val pictureAllowed = picturePath != null &&
                    (!groupOnly || identityRepository.observeSharePictureInGroups().first())
            val path: String? = if (pictureAllowed) picturePath else null
            // The answer goes out before any file and is sent even without a picture, so the
            // requester learns hasImage either way.
            sendEnvelope(addressName, MessageEnvelope.ProfilePictureResponse(request.requestId, path != null))
            // Until this millisecond timestamp passes, the answer claims an image but no transfer
            // follows.
            if (path != null && System.currentTimeMillis() < debugSkipPictureSendsUntil) {
                // Debug: simulate a failed file transfer.
                Log.w(TAG, "Debug: answered hasImage=true but NOT sending the picture (simulated failed transfer).")
            } else if (path != null) {
                sendProfilePicture(addressName, request.requestId, path)
            }
        }
    }

    /**
     * Sends the profile picture at [path] to [addressName] as a file transfer under [requestId],
     * retrying a failed send up to [retriesLeft] times.
     */
    internal fun sendProfilePicture(
        addressName: String,
        requestId: String,
        path: String,
        retriesLeft: Int = 1,
    ) {
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // An unreadable file ends the send silently with no retry, even though
                // hasImage=true was already answered.
                runCatching { File(path).readBytes() }.getOrNull()
            } ?: return@launch
            fileTransferManager.sendFile(
                addressName,
                requestId,
                "profile.jpg",
                "image/jpeg",
                bytes,
            ) { ok ->
                if (!ok) {
                    // With the default of 1 there are at most two attempts. Each retry reads the
                    // file again.
                    if (retriesLeft > 0) {
                        scope.launch {
                            sendProfilePicture(addressName, requestId, path, retriesLeft - 1)
                        }
                    } else {
                        Log.w(TAG, "Profile picture send to $addressName failed — the requester will ask again.")
                    }
                }
            }
        }
    }

    private fun onProfilePictureResponseReceived(addressName: String, response: MessageEnvelope.ProfilePictureResponse) {
        Log.d(TAG, "Profile picture response for ${response.requestId} from $addressName: hasImage=${response.hasImage}")
        profilePictureRequestJobs.remove(response.requestId)?.cancel()
        scope.launch {
            handleProfilePictureResponse(response, context, addressName)
        }
    }

    companion object {
        private const val TAG = "JalneViaCrypto"
    }

}
