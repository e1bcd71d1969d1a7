package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.PendingOutgoingKind
import nl.jalnevia.app.notifications.NotificationHelper
import nl.jalnevia.app.transport.WebRtcTransport

class AppController {
    private lateinit var scope: CoroutineScope
    private lateinit var context: Context
    private lateinit var contactRepository: ContactRepository
    private lateinit var messageRepository: MessageRepository
    private lateinit var pendingOutgoingRepository: PendingOutgoingRepository
    private val sessionManagers = mutableMapOf<String, SessionManager>()
    private val pendingIncomingData = mutableMapOf<String, MutableList<ByteArray>>()
    internal val readReceiptJobs = mutableMapOf<String, Job>()
    private val nameRequestJobs = mutableMapOf<String, Job>()
    private val profilePictureRequestJobs = mutableMapOf<String, Job>()
    private val threadDeleteRequestJobs = mutableMapOf<String, Job>()
    private val lastOfferCreatedAt = mutableMapOf<String, Long>()
    private lateinit var sendState: MutableState<SendState>
    private lateinit var onPeerCleared: () -> Unit
    lateinit var transport: WebRtcTransport
        private set
    private var peerIdentity: PairingIdentity? = null
    private var outgoingDelivery: OutgoingDelivery? = null
    private var deliveryJob: Job? = null

    /**
     * Only the repository work runs inside the coroutine; the session, transport and peer cleanup
     * below runs at once on the calling thread, usually before any of it finishes.
     */
    fun deleteContact(addressName: String) {
        scope.launch {
            // Cancel the running request jobs of this contact's pending deliveries.
            pendingOutgoingRepository.getForContact(addressName).forEach { pending ->
                when (pending.kind) {
                    // remove() returns null when no job is running for that id, so cancel is
                    // skipped; removing also leaves no stale entry in the map.
                    PendingOutgoingKind.NAME_REQUEST -> nameRequestJobs.remove(pending.messageId)?.cancel()
                    PendingOutgoingKind.PROFILE_PICTURE_REQUEST -> profilePictureRequestJobs.remove(pending.messageId)?.cancel()
                    PendingOutgoingKind.THREAD_DELETE_REQUEST -> threadDeleteRequestJobs.remove(pending.messageId)?.cancel()
                    PendingOutgoingKind.READ_RECEIPT -> readReceiptJobs.remove(pending.messageId)?.cancel()
                    // CHAT and GROUP rows have no request job to cancel.
                    PendingOutgoingKind.CHAT, PendingOutgoingKind.GROUP -> Unit
                }
            }
            if (groups.isInAnyGroup(addressName)) {
                // Still a group member: keep the contact as group-only, but drop the
                // 1:1 thread and its staged non-group deliveries; the GROUP rows stay.
                contactRepository.makeGroupOnly(addressName)
                messageRepository.deleteForContact(addressName)
                // The pending rows are read again because the first read was only used to cancel
                // jobs; GROUP rows are kept for group delivery.
                pendingOutgoingRepository.getForContact(addressName).forEach { pending ->
                    if (pending.kind != PendingOutgoingKind.GROUP) {
                        pendingOutgoingRepository.cancel(pending.messageId)
                    }
                }
                clearSwitchNoticeIfNobodyWaits()
            } else {
                // Read the picture path before the row is deleted, since it cannot be looked up
                // afterwards.
                val staleProfilePicturePath = contactRepository.getByAddressName(addressName)?.profilePicturePath
                contactRepository.delete(addressName)
                staleProfilePicturePath?.let { oldPath ->
                    withContext(Dispatchers.IO) { File(oldPath).delete() }
                }
                clearSwitchNoticeIfNobodyWaits()
                messageRepository.deleteForContact(addressName)
                pendingOutgoingRepository.deleteForContact(addressName)
            }
        }
        NotificationHelper.deleteContactChannel(context, addressName)
        // Drop the session manager, buffered incoming data and offer timestamp so nothing for this
        // address outlives the contact.
        sessionManagers.remove(addressName)
        pendingIncomingData.remove(addressName)
        transport.close(addressName, reason = "contact deleted")
        lastOfferCreatedAt.remove(addressName)
        // Delivery state is reset only when the deleted contact is the current peer.
        if (peerIdentity?.addressName == addressName) {
            peerIdentity = null
            deliveryJob?.cancel()
            outgoingDelivery = null
            sendState.value = SendState.Idle
            onPeerCleared()
        }
    }

    /**
     * Deletes the local thread with each contact and stages a request asking the
     * peer to delete theirs. Contacts without a retry identity only get the local
     * deletion.
     */
    fun deleteThreadsForEveryone(addressNames: List<String>) {
        addressNames.forEach { addressName ->
            scope.launch {
                messageRepository.deleteForContact(addressName)
                // Clearing staged rows must come before staging the delete request, or that
                // request would be removed with them.
                pendingOutgoingRepository.deleteForContact(addressName)
                // Without a retry identity, stop here; the local deletion above has already
                // happened.
                val identity = resolveRetryIdentity(addressName) ?: return@launch
                val messageId = UUID.randomUUID().toString()
                pendingOutgoingRepository.stage(
                    addressName,
                    messageId,
                    System.currentTimeMillis(),
                    "",
                    0L,
                    PendingOutgoingKind.THREAD_DELETE_REQUEST
                )
                startThreadDeleteRequestDelivery(identity, messageId)
            }
        }
    }

    /**
     * Restarts ICE on every open connection after the local network changed and
     * retries the pending push announcements.
     */
    fun onLocalNetworkChanged() {
        scope.launch {
            // Close connections that had not opened yet.
            transport.closeUnopened(reason = "network changed before it connected")
            // Taken after closing unopened connections, so only open ones get an ICE restart.
            val connected = transport.openAddressNames()
            Log.d("JalneViaCrypto", "Local network changed — ICE restart for ${connected.size} open connection(s).")
            connected.forEach { addressName -> restartConnection(addressName) }
            callManager.onNetworkChanged()
            retryPendingPushAnnouncements()
        }
    }

}
