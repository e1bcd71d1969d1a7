package nl.jalnevia.app

import android.util.Log
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.InstallClaim
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.crypto.SignalKind
import nl.jalnevia.app.crypto.SignalingCodec
import nl.jalnevia.app.crypto.SignalingMessage
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.push.PushPayload
import nl.jalnevia.app.push.PushSender

class AppController(
    private val contactRepository: ContactRepository,
    private val identityManager: IdentityManager,
    private var myIdentityCode: String,
) {
    /**
     * Volatile so a halt set on one thread is seen by senders on another.
     */
    @Volatile private var halted = false
    private val groups = GroupManager(identityManager)
    private var contactsCache: List<ContactEntity> = emptyList()
    private val link = LinkManager(contactRepository, contactsCache)

    /**
     * Seals one signaling message for [peer] and pushes it to [to]. Nothing is sent while
     * this install is silenced, while its own ntfy registration is blocked, when no push
     * address is known, or while the peer's push address is marked as gone.
     */
    private suspend fun doSendSignal(
        peer: PairingIdentity,
        kind: SignalKind,
        offerId: String?,
        sdp: String?,
        newerInstall: InstallClaim?,
        to: PushRegistration? = null,
    ) {
        if (silenced) {
            // The wording depends on halted, but the send stops either way.
            Log.d("JalneViaCrypto", "${if (halted) "Restarting" else "This phone was replaced by another one"} — not signaling ${peer.addressName}.")
            return
        }
        // Checked before building or sealing anything, so a blocked registration costs no work.
        if (isSelfNtfyBlockedNow()) {
            Log.d("JalneViaCrypto", "This device's own ntfy registration is known-blocked — skipping signal to ${peer.addressName} rather than sending a doomed request.")
            return
        }
        val push = to
        if (push == null) {
            Log.w("JalneViaCrypto", "No push registration known for ${peer.addressName} — can't signal.")
            return
        }
        val peerContact = contactRepository.getByAddressName(peer.addressName)
        // Skip while the stored gone endpoint still matches the address we would push to
        if (peerContact?.pushGoneEndpoint == push.endpoint) {
            Log.d("JalneViaCrypto", "Push address of ${peer.addressName} is gone — not signaling until they have a new one.")
            return
        }
        // The push fields come from the current identity code on each send, so they are null when
        // that identity has no push registration.
        val me = PairingCodec.decodeIdentity(myIdentityCode)
        val message = SignalingMessage(
            from = identityManager.addressName,
            kind = kind,
            offerId = offerId,
            timestampMillis = System.currentTimeMillis(),
            sdp = sdp,
            identityKey = me.identityKey.serialize(),
            displayName = me.displayName,
            myPushEndpoint = me.pushRegistration?.endpoint,
            myPushPubKey = me.pushRegistration?.pubKey,
            myPushAuth = me.pushRegistration?.auth,
            sentime = ownInstallClaim(),
            newerInstall = newerInstall,
            groupSignalIdentifier = groups.signalHintFor(peer.addressName),
        )
        val sealed = SignalingCodec.seal(identityManager, peer.identityKey, message)
        val body = PushPayload.encode(sealed)
        // Larger bodies are only logged; the send is still attempted
        if (body.size > 3993) {
            Log.w("JalneViaCrypto", "Signal ${message.kind} to ${peer.addressName} is ${body.size} bytes as text — more than a push can carry.")
        }
        val result = PushSender.send(push, body, peer.identityKey.serialize())
        if (result is PushSender.SendResult.NtfyQuotaExceeded) {
            // Block this peer until the next UTC midnight
            return contactRepository.setNtfyQuotaBlockedUntil(peer.addressName, nextMidnightUtcMillis())
        }
        // Only 404 and 410 count as gone. Any other rejection falls through to the next check and
        // leaves both markers as they were.
        if (result is PushSender.SendResult.Rejected && (result.httpCode == 404 || result.httpCode == 410)) {
            // The push endpoint no longer exists
            val contact = contactsCache.firstOrNull { it.addressName == peer.addressName }
            // For a link device the loss is left to the link manager, and no gone endpoint is
            // recorded.
            if (contact != null && contact.linkDevice) {
                return link.onComputerGone(peer.addressName)
            }
            Log.w("JalneViaCrypto", "Push address of ${peer.addressName} is gone (HTTP ${result.httpCode}) — pausing until they have a new one.")
            // Storing the failed endpoint rather than a flag means a later, different endpoint no
            // longer matches the check above, so signaling resumes by itself.
            return contactRepository.setPushGoneEndpoint(peer.addressName, push.endpoint)
        }
        // Failed results that are neither quota nor gone change no stored state, so an earlier
        // block or gone marker stays in place.
        if (result !is PushSender.SendResult.Sent) return
        // A delivered push clears both the quota block and the gone marker
        contactRepository.setNtfyQuotaBlockedUntil(peer.addressName, null)
        return contactRepository.setPushGoneEndpoint(peer.addressName, null)
    }
}
