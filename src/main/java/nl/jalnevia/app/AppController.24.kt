package nl.jalnevia.app

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SignalKind
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.db.PendingOutgoingEntity
import nl.jalnevia.app.data.db.PendingOutgoingKind

class AppController(
    private val scope: CoroutineScope,
    private val contactRepository: ContactRepository,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
    private var retrySettings: RetrySettings
) {
    private var peerIdentity: PairingIdentity? = null
    // Running name-request deliveries, keyed by request id.
    private val nameRequestJobs = mutableMapOf<String, Job>()

    // MARK: - Identity + peers

    // Announces to the peers in chunks of 10, pausing a second after each chunk.
    private suspend fun announceTo(peers: List<PairingIdentity>) {
        for (chunk in peers.chunked(10)) {
            for (contact in chunk) sendSignal(contact, SignalKind.ANNOUNCE)
            // The pause also follows the last chunk.
            kotlinx.coroutines.delay(1_000)
        }
    }

    fun send(text: String) {
        if (refuseWhileSuperseded()) {
            return
        }
        val identity = peerIdentity ?: return
        // Launched without waiting, so the block check below may still see the state from before
        // this quota check.
        scope.launch { selfCheckNtfyQuota() }
        if (isSelfNtfyBlockedNow()) {
            notifyFailure("Can't send right now — your own ntfy registration is blocked until its daily limit resets.")
            return
        }
        val messageId = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()

        startOutgoingDelivery(identity, messageId, ts, text)
    }

    fun retryPendingNow(item: PendingOutgoingEntity) {
        scope.launch { selfCheckNtfyQuota() }
        if (isSelfNtfyBlockedNow()) {
            notifyFailure("Can't retry right now — your own ntfy registration is blocked until its daily limit resets.")
            return
        }
        val identity = peerIdentity ?: return
        // A pending item for any contact other than the current peer is ignored without notice.
        if (identity.addressName != item.contactAddressName) {
            return
        }
        // Reuses the stored id and timestamp instead of minting new ones as send does.
        startOutgoingDelivery(identity, item.messageId, item.timestamp, item.text)
    }

    fun retryOldestPending() {
        val identity = peerIdentity ?: return
        scope.launch {
            // Picks the oldest unexpired CHAT item for the current peer; NAME_REQUEST items are
            // never picked, and nothing happens when none match.
            val oldest = pendingOutgoingRepository.getAll()
                .filter {
                    it.contactAddressName == identity.addressName &&
                        !it.expired &&
                        it.kind == PendingOutgoingKind.CHAT
                }
                .minByOrNull { it.timestamp }
                ?: return@launch
            retryPendingNow(oldest)
        }
    }

    // Sends a NAME_REQUEST to one contact, staged as a pending outgoing item
    // so the background retry can pick it up if it goes unanswered.
    fun requestNameRefresh(addressName: String) {
        // When blocked, the request is dropped without being staged.
        if (isSelfNtfyBlockedNow()) {
            return
        }
        scope.launch {
            val identity = resolveRetryIdentity(addressName) ?: return@launch
            val messageId = UUID.randomUUID().toString()
            // Staged before delivery starts, so the updateNextAttempt after an unanswered burst
            // finds a row under this same id.
            pendingOutgoingRepository.stage(
                contactAddressName = addressName,
                messageId = messageId,
                timestamp = System.currentTimeMillis(),
                text = "",
                nextAttemptAt = 0L,
                kind = PendingOutgoingKind.NAME_REQUEST
            )
            startNameRequestDelivery(identity, messageId)
        }
    }

    // Refreshes the names of all unblocked person contacts, 10 at a time,
    // pausing a second after each chunk.
    fun requestNameRefreshAll() {
        scope.launch {
            // Works on one snapshot of the contacts. Each requestNameRefresh launches its own
            // coroutine, so the delay paces launches, not completions: 25 contacts give chunks of
            // 10, 10 and 5, about three seconds.
            for (chunk in contactRepository.observeAll().first().filter { !it.isBlocked && it.isPerson }.chunked(10)) {
                for (contact in chunk) requestNameRefresh(contact.addressName)
                kotlinx.coroutines.delay(1_000)
            }
        }
    }

    // Delivers a NAME_REQUEST with reconnect; if it stays unanswered, hands it off to
    // the background retry by scheduling its next attempt one retry interval from now.
    private fun startNameRequestDelivery(identity: PairingIdentity, requestId: String) {
        // Cancels any delivery already running for this id before replacing it, so only one job
        // per request id is kept in the map.
        nameRequestJobs[requestId]?.cancel()
        nameRequestJobs[requestId] = scope.launch {
            deliverWithReconnect(
                identity,
                "Name-request $requestId",
                burst = { sendSignal(identity, SignalKind.NAME_REQUEST, requestId) }
            )
            Log.w(
                "JalneViaCrypto",
                "Name-request $requestId to ${identity.addressName} unanswered after burst + reconnect + retry — handing off to background retry."
            )
            pendingOutgoingRepository.updateNextAttempt(
                id = requestId,
                nextAttemptAt = System.currentTimeMillis() + retrySettings.intervalMs
            )
            nameRequestJobs.remove(requestId)
        }
    }

}
