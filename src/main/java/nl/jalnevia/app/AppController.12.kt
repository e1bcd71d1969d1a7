package nl.jalnevia.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.SignalingMessage
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.notifications.NotificationHelper
import org.signal.libsignal.protocol.IdentityKey

// This file is an excerpt of AppController: the incoming-signal entry point, which handles
// one signal per sender under that sender's lock and dispatches it by kind.
// Members used here and declared elsewhere in the class:
//   val transport: WebRtcTransport
//   private val silenced: Boolean
//   private suspend fun acceptSenderInstall(contact: ContactEntity, message: SignalingMessage, registration: PushRegistration?): Boolean
//   private suspend fun onSupersededSignal(message: SignalingMessage)
//   private suspend fun clearPushAnnounceIfConfirmed(contact: ContactEntity)
//   private suspend fun onIncomingOffer(peer: PairingIdentity, message: SignalingMessage)
//   private fun onContactGone(contact: ContactEntity)
//   private fun notePeerIdentity(identity: PairingIdentity)
//   fun requestProfilePictureRefresh(addressName: String)
//   by name only: sendSignal, signalLock, weGiveWayTo
class AppController private constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val identityRepository: IdentityRepository,
    private val contactRepository: ContactRepository,
) {

    private var peerIdentity: nl.jalnevia.app.crypto.PairingIdentity? = null

    // === Incoming ===

    fun onIncomingSignal(message: SignalingMessage) {
        // The call returns at once and the signal is handled later. The lock is per sender, so
        // signals from one sender run in arrival order while different senders run side by side.
        scope.launch {
            // Signals from the same sender are handled one at a time.
            signalLock(message.senderAddressName).withLock {
            // While silenced (replaced by another phone or restarting), incoming signals are ignored.
            if (silenced) {
                android.util.Log.d(
                    "JalneViaCrypto",
                    "Replaced by another phone or restarting — ignoring ${message.kind} from ${message.senderAddressName}.",
                )
                // The check sits inside the lock, so a signal queued behind another one sees the
                // silenced state at the time it runs, not when it arrived.
                return@withLock
            }
            if (message.kind == nl.jalnevia.app.crypto.SignalKind.SUPERSEDED) {
                // This runs before the contact lookup, so it does not need a stored contact or any
                // identity key.
                onSupersededSignal(message)
                return@withLock
            }
            // The sender's push registration, if it sent all three parts.
            val senderPush =
                message.senderPushEndpoint?.let { endpoint ->
                    val pub = message.senderPushPubKey
                    val auth = message.senderPushAuth
                    if (pub != null && auth != null) {
                        nl.jalnevia.app.crypto.PushRegistration(endpoint, pub, auth)
                    } else {
                        // A partial registration counts as none, so the stored registration is
                        // left as it is.
                        null
                    }
                }
            // The existing contact, or one created on first contact.
            var contact = contactRepository.getByAddressName(message.senderAddressName)
            if (contact != null) {
                // Stop if the sender's install isn't accepted.
                if (!acceptSenderInstall(contact, message, senderPush)) return@withLock
                // Adopt the push registration the sender offers and clear any endpoint marked gone.
                if (senderPush != null) {
                    contactRepository.setPushRegistration(contact.addressName, senderPush)
                    // A fresh registration replaces any endpoint earlier marked gone.
                    contactRepository.setPushGoneEndpoint(contact.addressName, null)
                    // The local copy carries the new push fields, so later steps need not read the
                    // contact again.
                    contact = contact.copy(
                        pushEndpoint = senderPush.endpoint,
                        pushPubKey = senderPush.pubKey,
                        pushAuth = senderPush.auth,
                    )
                }
            } else if (identityRepository.isUnlinkedComputer(message.senderAddressName)) {
                // Signals from an unlinked computer are ignored.
                android.util.Log.d(
                    "JalneViaCrypto",
                    "Signal from unlinked computer ${message.senderAddressName} — ignored.",
                )
                // This applies only when there is no stored contact for the sender.
                return@withLock
            } else if (message.groupHint != null && message.senderIdentityKeyBytes.isNotEmpty()) {
                // A group member we have no contact with yet: remember them as a group member,
                // without a notification.
                val pairing = nl.jalnevia.app.crypto.PairingIdentity(
                    message.senderAddressName, IdentityKey(message.senderIdentityKeyBytes),
                    message.senderDisplayName, senderPush,
                )
                // A group hint with a key takes this branch instead of the unverified-contact
                // branch below, so no notification is shown.
                contactRepository.ensureGroupMember(pairing)
                message.senderInstall?.let {
                    // A claim that fails to verify is dropped without a log entry.
                    if (it.verify(pairing.addressName, pairing.identityKey)) {
                        contactRepository.setPeerInstall(pairing.addressName, it)
                    }
                }
                // Read back the stored row so later steps use the repository's version. If none
                // exists, stop.
                contact = contactRepository.getByAddressName(message.senderAddressName)
                    ?: return@withLock
                android.util.Log.d(
                    "JalneViaCrypto",
                    "New group-only member from incoming signal: ${contact.addressName} (group ${message.groupHint})",
                )
                requestProfilePictureRefresh(contact.addressName)
            } else if (message.senderIdentityKeyBytes.isNotEmpty()) {
                val pairing = nl.jalnevia.app.crypto.PairingIdentity(
                    message.senderAddressName, IdentityKey(message.senderIdentityKeyBytes),
                    message.senderDisplayName, senderPush,
                )
                // The contact is created unverified, so it is flagged by the notification below.
                contactRepository.upsertFromPairing(pairing, onboardingVerified = false)
                // Store the sender's install claim if it verifies against their identity key.
                message.senderInstall?.let {
                    if (it.verify(pairing.addressName, pairing.identityKey)) {
                        contactRepository.setPeerInstall(pairing.addressName, it)
                    }
                }
                contact = contactRepository.getByAddressName(message.senderAddressName)
                    ?: return@withLock
                android.util.Log.d(
                    "JalneViaCrypto",
                    "New unverified contact from incoming signal: ${contact.addressName}",
                )
                NotificationHelper.notifyUnverifiedConnection(
                    context,
                    contact.addressName,
                    contact.displayName,
                )
                requestProfilePictureRefresh(contact.addressName)
            } else {
                // No identity key: nothing to create a contact from.
                return@withLock
            }

            // Take the sender's display name if the contact has none yet.
            val incomingName = message.senderDisplayName?.takeIf { it.isNotBlank() }
            // An existing name is never overwritten, and blank incoming names are ignored.
            if (contact.displayName.isNullOrBlank() && incomingName != null) {
                contactRepository.setDisplayName(contact.addressName, incomingName)
                contact = contact.copy(displayName = incomingName)
            }

            // A contact that is gone is handled by onContactGone.
            if (message.kind == nl.jalnevia.app.crypto.SignalKind.GONE) {
                // This check comes before the blocked check, so a GONE signal is acted on even
                // from a blocked contact.
                onContactGone(contact)
                return@withLock
            }

            // Signals from a blocked contact are ignored.
            if (contact.isBlocked) return@withLock

            // Note this person as the peer if none is known yet.
            if (peerIdentity == null && contact.isPerson) {
                // Only a person can fill an empty peer slot, and only while that slot is still
                // null.
                notePeerIdentity(contactRepository.toPairingIdentity(contact))
            }
            // The identity comes from the stored contact, not from the key in the message. For a
            // known contact the message key is not used here.
            val senderIdentity = contactRepository.toPairingIdentity(contact)
            when (message.kind) {
                nl.jalnevia.app.crypto.SignalKind.OFFER -> onIncomingOffer(senderIdentity, message)
                nl.jalnevia.app.crypto.SignalKind.ANSWER -> {
                    // The peer's answer to our offer.
                    if (transport.acceptAnswer(contact.addressName, message.offerId, message.sdp)) {
                        android.util.Log.d(
                            "JalneViaCrypto",
                            "Answer from ${contact.addressName} applied — connecting.",
                        )
                    }
                    // This runs whether or not the answer was applied.
                    clearPushAnnounceIfConfirmed(contact)
                }
                nl.jalnevia.app.crypto.SignalKind.ANNOUNCE -> {
                    // Reply to their announce.
                    sendSignal(senderIdentity, nl.jalnevia.app.crypto.SignalKind.ANNOUNCE_REPLY)
                }
                nl.jalnevia.app.crypto.SignalKind.ANNOUNCE_REPLY -> {
                    // Their reply to our announce.
                    clearPushAnnounceIfConfirmed(contact)
                }
                nl.jalnevia.app.crypto.SignalKind.RESTART_OFFER -> {
                    // An ICE restart offer: answered unless there's no open connection or we give way.
                    val restartAnswer =
                        try {
                            transport.answerRestart(
                                contact.addressName,
                                message.offerId,
                                message.sdp,
                                iGiveWay = weGiveWayTo(senderIdentity),
                            )
                        } catch (e: Exception) {
                            // Any failure counts as "not answered". It is logged here, so it does
                            // not propagate out of the lock.
                            android.util.Log.e(
                                "JalneViaCrypto",
                                "Couldn't answer ${contact.addressName}'s ICE restart",
                                e,
                            )
                            null
                        }
                    if (restartAnswer != null) {
                        // The reply reuses the offer's offerId so the other side can match it to
                        // its offer.
                        sendSignal(senderIdentity, nl.jalnevia.app.crypto.SignalKind.RESTART_ANSWER, message.offerId, restartAnswer)
                    } else {
                        android.util.Log.d(
                            "JalneViaCrypto",
                            "ICE restart from ${contact.addressName} not answered — no open connection, or they give way.",
                        )
                    }
                }
                nl.jalnevia.app.crypto.SignalKind.RESTART_ANSWER ->
                    // The answer to our ICE restart offer.
                    transport.acceptRestartAnswer(contact.addressName, message.offerId, message.sdp)
                // These kinds always returned earlier. The branch only keeps the when exhaustive
                // over SignalKind.
                nl.jalnevia.app.crypto.SignalKind.SUPERSEDED,
                nl.jalnevia.app.crypto.SignalKind.GONE,
                    -> Unit // handled above
            }
            } // signalLock(...).withLock
        }
    }

}
