package nl.jalnevia.app

import android.util.Base64
import android.util.Log
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.PendingOutgoingEntity
import nl.jalnevia.app.data.db.PendingOutgoingKind

class AppController(
    private val pendingOutgoingRepository: PendingOutgoingRepository,
) {
    val pendingProfilePictureRequestIds = mutableSetOf<String>()
    private var contactsCache: List<ContactEntity> = emptyList()
    private val sessionManagers: MutableMap<String, SessionManager> = mutableMapOf()

    private var retrySettings: RetrySettings = RetrySettings()
    private var outgoingDelivery: OutgoingDelivery? = null

    private suspend fun retryLoopTick() {
        if (isSelfNtfyBlockedNow()) return
        // The settings and clock are read once, so every row in this tick sees the same period and
        // the same "now".
        val settings = retrySettings
        val nowMs = System.currentTimeMillis()
        val pending = pendingOutgoingRepository.getAll().filter { !it.expired }.groupBy { it.contactAddressName }
        for ((address, items) in pending) {
            // Rows whose address resolves to no retry identity are skipped before the expiry
            // check, so they neither expire nor get cancelled this tick.
            val target = resolveRetryIdentity(address) ?: continue
            val contact = contactsCache.firstOrNull { it.addressName == address }
            // Worked out once per contact: the contact must be cached, marked push-gone, and lack
            // a live session.
            val skipReconnect = contact != null &&
                contact.isPushGone &&
                (sessionManagers[address] == null || !isLinkAlive(address))
            for (item in items) {
                // Hard stop after the configured period.
                if (settings.periodMs != 0L) {
                    val age = nowMs - item.createdAt
                    if (age > settings.periodMs) {
                        Log.d("JalneViaCrypto", "Retry period elapsed for ${item.messageId} — giving up automatically.")
                        // Group and read-receipt rows are cancelled; every other
                        // kind is only marked expired.
                        when (item.kind) {
                            PendingOutgoingKind.CHAT,
                            PendingOutgoingKind.NAME_REQUEST,
                            PendingOutgoingKind.PROFILE_PICTURE_REQUEST,
                            PendingOutgoingKind.THREAD_DELETE_REQUEST -> {
                                pendingOutgoingRepository.markExpired(item.messageId)
                            }
                            else -> pendingOutgoingRepository.cancel(item.messageId)
                        }
                        continue
                    }
                }
                // The expiry check above runs before this skip, so rows for a contact whose push
                // is gone and who has no live link still age out.
                if (item.nextAttemptAt > nowMs || skipReconnect) continue
                // Skip the message that is currently being delivered.
                if (outgoingDelivery?.messageId == item.messageId) continue
                val envelope = envelopeFor(item) ?: run {
                    // The stored row can't be turned into an envelope; drop it.
                    pendingOutgoingRepository.cancel(item.messageId)
                    continue
                }
                val sessionForTarget = sessionManagers[address]
                if (sessionForTarget != null && isLinkAlive(address)) {
                    sendEnvelope(address, envelope)
                } else {
                    // No live link: reset the connection, signal the peer and
                    // send only if a session comes up shortly.
                    resetConnection(address)
                    signalPeer(target)
                    if (awaitSessionBriefly(address)) {
                        sendEnvelope(address, envelope)
                    }
                }
                // Schedule the next attempt.
                val delay = fastTailRetryDelayMs(item.createdAt, nowMs, settings)
                pendingOutgoingRepository.updateNextAttempt(item.messageId, nowMs + delay)
            }
        }
    }

    /**
     * Rebuild a [MessageEnvelope] from a stored [item], reusing the messageId
     * the original send used. Returns null when a stored group envelope
     * cannot be decoded.
     */
    private fun envelopeFor(item: PendingOutgoingEntity): MessageEnvelope? = when (item.kind) {
        PendingOutgoingKind.CHAT ->
            MessageEnvelope.Chat(item.messageId, item.timestamp, item.text)
        PendingOutgoingKind.NAME_REQUEST ->
            MessageEnvelope.NameRequest(item.messageId)
        PendingOutgoingKind.PROFILE_PICTURE_REQUEST -> {
            // Each rebuild adds this id to the set again; a set keeps repeats from piling up.
            pendingProfilePictureRequestIds.add(item.messageId)
            MessageEnvelope.ProfilePictureRequest(item.messageId)
        }
        PendingOutgoingKind.THREAD_DELETE_REQUEST ->
            MessageEnvelope.ThreadDeleteRequest(item.messageId)
        PendingOutgoingKind.GROUP ->
            runCatching { MessageEnvelopeCodec.decode(Base64.decode(item.text, Base64.NO_WRAP)) }.getOrNull()
        PendingOutgoingKind.READ_RECEIPT ->
            MessageEnvelope.ReadReceipt(item.messageId, readReceiptIds(item.text))
    }

    // Read-receipt rows store one message id per line.
    private fun readReceiptIds(text: String): List<String> =
        text.split('\n').filter { it.isNotEmpty() }

    companion object
}
