package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.FileMessageStatus
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.notifications.NotificationHelper

// This file shows part 7 of the AppController class: the handlers for incoming peer messages
// (profile pictures, thread deletes, profile refresh, file integrity) and the acknowledgement resends.
// The properties below are initialized elsewhere in the class.
// Used here, declared elsewhere in the class:
//   internal fun sendEnvelope(addressName: String, envelope: MessageEnvelope): Boolean
//   fun requestProfilePictureRefresh(addressName: String)
class AppController {

    internal val scope: CoroutineScope
    internal val context: Context
    internal val identityManager: IdentityManager
    internal val identityRepository: IdentityRepository
    internal val contactRepository: ContactRepository
    internal val messageRepository: MessageRepository
    internal val pendingOutgoingRepository: PendingOutgoingRepository
    private val pendingAckResends: MutableMap<String, Job>
    private val threadDeleteRequestJobs: MutableMap<String, Job>
    private val profileRefreshJobs: MutableMap<String, Job>
    private val reshareState: MutableState<ReshareState>

    // MARK: - incoming

    // Called when a peer tells us they changed their profile picture. Unless they're blocked,
    // fetch it again.
    private fun onProfilePictureChangedReceived(addressName: String) {
        Log.d("JalneViaCrypto", "$addressName changed their profile picture — fetching it again.")
        scope.launch {
            val contact = contactRepository.getByAddressName(addressName) ?: return@launch
            if (contact.isBlocked) return@launch
            requestProfilePictureRefresh(addressName)
        }
    }

    // A contact said to erase their thread for both of us. Drop it locally and confirm
    // back.
    private fun onThreadDeleteRequestReceived(
        addressName: String,
        request: MessageEnvelope.ThreadDeleteRequest,
    ) {
        scope.launch {
            messageRepository.deleteForContact(addressName)
            pendingOutgoingRepository.deleteForContact(addressName)
            sendEnvelope(addressName, MessageEnvelope.ThreadDeleteAck(requestId = request.requestId))
        }
    }

    // Our thread-delete request reached them — stop retrying it and mark the pending
    // request as delivered.
    private fun onThreadDeleteAckReceived(
        addressName: String,
        ack: MessageEnvelope.ThreadDeleteAck,
    ) {
        Log.d("JalneViaCrypto", "Thread-delete ack for ${ack.requestId} from $addressName.")
        threadDeleteRequestJobs.remove(ack.requestId)?.cancel()
        scope.launch { pendingOutgoingRepository.delivered(ack.requestId) }
    }

    // A contact asked for our current profile. We reply with our display name, push
    // registration and identity key, and whether we allow them to reshare it.
    private fun onProfileRefreshRequestReceived(
        addressName: String,
        request: MessageEnvelope.ProfileRefreshRequest,
    ) {
        scope.launch {
            val displayName = identityRepository.observeDisplayName().first()
            val registration = identityRepository.observePushRegistration().first()
            val doNotReshare = identityRepository.observeDoNotReshareProfile().first()
            sendEnvelope(
                addressName,
                MessageEnvelope.ProfileRefreshResponse(
                    requestId = request.requestId,
                    displayName = displayName,
                    pushEndpoint = registration?.endpoint,
                    pushKey = registration?.pubKey,
                    pushAuth = registration?.auth,
                    allowReshare = !doNotReshare,
                    identityKeySerialized = identityManager.store.identityKeyPair.publicKey.serialize(),
                ),
            )

            // Unless we opted out of resharing, notify that our profile was shared with this contact.
            if (!doNotReshare) {
                val contact = contactRepository.getByAddressName(addressName)
                NotificationHelper.notifyProfileReshared(
                    context,
                    addressName,
                    contactLabel(contact?.displayName),
                )
            }
        }
    }

    // The other half of the pull above: the contact's current profile. Stop retrying the
    // request; if they don't allow resharing, report that, otherwise store what they sent.
    private fun onProfileRefreshResponseReceived(
        addressName: String,
        response: MessageEnvelope.ProfileRefreshResponse,
    ) {
        Log.d(
            "JalneViaCrypto",
            "Profile-refresh response for ${response.requestId} from $addressName: allowReshare=${response.allowReshare}",
        )
        profileRefreshJobs.remove(response.requestId)?.cancel()

        if (!response.allowReshare) {
            reshareState.value = ReshareState.Failed("This profile can't be shared.")
            return
        }

        scope.launch {
            fun String?.ifNotBlank(): String? = this?.takeIf { it.isNotBlank() }

            val existing = contactRepository.getByAddressName(addressName)

            // A blocked contact's response is dropped.
            if (existing == null || existing.isBlocked) return@launch

            contactRepository.upsert(
                existing.copy(
                    displayName = response.displayName,
                    pushEndpoint = response.pushEndpoint.ifNotBlank(),
                    pushKey = response.pushKey.ifNotBlank(),
                    pushAuth = response.pushAuth.ifNotBlank(),
                ),
            )
        }
    }

    // A contact's integrity check on one of our file sends failed. Flip the row to FAILED.
    private fun onFileIntegrityFailedReceived(result: MessageEnvelope.FileIntegrityFailed) {
        Log.w("JalneViaCrypto", "Peer reported a failed integrity check for our file send ${result.messageId} — flipping to FAILED.")
        scope.launch { messageRepository.updateFileStatus(result.messageId, FileMessageStatus.FAILED) }
    }

    // MARK: - ACK resend
    // Resend the receipt for a message five times, a second apart.
    private fun startAckResend(addressName: String, messageId: String) {
        pendingAckResends[messageId]?.cancel()
        pendingAckResends[messageId] = scope.launch {
            var attempt = 0
            while (attempt < 5) {
                sendEnvelope(addressName, MessageEnvelope.Receipt(messageId, false))
                delay(1000)
                attempt++
            }
            pendingAckResends.remove(messageId)
        }
    }

    // Ack the receiver's receipt five times too, a second apart.
    private fun sendAckOfAckResend(addressName: String, messageId: String) {
        scope.launch {
            var attempt = 0
            while (attempt < 5) {
                sendEnvelope(addressName, MessageEnvelope.Receipt(messageId, true))
                delay(1000)
                attempt++
            }
        }
    }

}
