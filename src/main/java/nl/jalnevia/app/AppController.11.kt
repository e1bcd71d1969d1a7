package nl.jalnevia.app

import android.app.Application
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.PendingOutgoingEntity

class AppController(
    private val application: Application,
) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val contactRepository = ContactRepository.getInstance(application)
    internal val pendingOutgoingRepository = PendingOutgoingRepository.getInstance(application)
    internal lateinit var retrySettings: RetrySettings

    internal val sessionManagers = mutableMapOf<String, SessionManager>()
    private var peerIdentity: PairingIdentity? = null
    private var outgoingDelivery: OutgoingDelivery? = null
    internal val readReceiptJobs = mutableMapOf<String, Job>()
    private val nameRequestJobs = mutableMapOf<String, Job>()
    private val profilePictureRequestJobs = mutableMapOf<String, Job>()
    private val threadDeleteRequestJobs = mutableMapOf<String, Job>()

    /** Sends queued items for a contact right away once its session is up, skipping items that are
     *  expired or already handled by an in-flight delivery or request job. */
    internal fun flushPendingOnSession(addressName: String) {
        scope.launch {
            // Items owned by an in-flight delivery or request job are left out so they are not
            // sent twice.
            val pending = pendingOutgoingRepository.getForContact(addressName).filter { entity: PendingOutgoingEntity ->
                !entity.expired &&
                    entity.messageId != outgoingDelivery?.messageId &&
                    !nameRequestJobs.containsKey(entity.messageId) &&
                    !profilePictureRequestJobs.containsKey(entity.messageId) &&
                    !threadDeleteRequestJobs.containsKey(entity.messageId) &&
                    !readReceiptJobs.containsKey(entity.messageId)
            }
            if (pending.isEmpty()) return@launch
            Log.d(
                "JalneViaCrypto",
                "Session with $addressName is up \u2014 sending ${pending.size} pending item(s) now instead of waiting for the retry timer.",
            )
            // One timestamp for the whole batch, so every delay is measured from the same moment.
            val now = System.currentTimeMillis()
            for (entity in pending) {
                val envelope: MessageEnvelope? = envelopeFor(entity)
                if (envelope != null) {
                    sendEnvelope(addressName, envelope)
                }
                // The next attempt is pushed back even when no envelope could be built, so such
                // items wait for the timer.
                pendingOutgoingRepository.updateNextAttempt(
                    entity.messageId,
                    fastTailRetryDelayMs(entity.createdAt, now, retrySettings) + now,
                )
            }
        }
    }

    /** Shorter retry delays for recently created items, never longer than the configured interval. */
    private fun fastTailRetryDelayMs(createdAt: Long, now: Long, settings: RetrySettings): Long {
        // Delay grows with the item's age: under 2 min gives 15 s, under 5 min 30 s, under 15 min
        // 60 s, and after that the configured interval. A createdAt in the future gives a negative
        // age and so 15 s.
        val age = now - createdAt
        val delayMs = when {
            age < 120_000L -> 15_000L
            age < 300_000L -> 30_000L
            age >= 900_000L -> return settings.intervalMs
            else -> 60_000L
        }
        // Example: an item 3 min old gets 30 s, but with intervalMs of 20 s it gets 20 s.
        return minOf(delayMs, settings.intervalMs)
    }

    /** Polls for up to five seconds until the session with [addressName] is back up. */
    private suspend fun awaitSessionBriefly(addressName: String): Boolean {
        val deadline = System.currentTimeMillis() + 5_000L
        while (!isReconnected(addressName) && System.currentTimeMillis() < deadline) {
            delay(500L)
        }
        // Checked again after the loop, so a link that comes up during the last wait still counts.
        // The wait can overrun the deadline by up to 500 ms.
        return isReconnected(addressName)
    }

    /**
     * Needs both a session manager and a live link.
     */
    internal fun isReconnected(addressName: String): Boolean =
        sessionManagers[addressName] != null && isLinkAlive(addressName)

    internal suspend fun resolveRetryIdentity(addressName: String): PairingIdentity? {
        val peer = peerIdentity
        // The cached peer is used only when it matches this address.
        if (peer != null && peer.addressName == addressName) {
            return peer
        }
        val entity: ContactEntity = contactRepository.getByAddressName(addressName) ?: return null
        // A blocked contact yields null, the same as an unknown one.
        if (entity.isBlocked) {
            return null
        }
        return contactRepository.toPairingIdentity(entity)
    }
}
