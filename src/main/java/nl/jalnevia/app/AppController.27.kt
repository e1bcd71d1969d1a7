package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.transport.WebRtcTransport

class AppController(context: Context) {

    private var deliveryJob: Job? = null
    private var outgoingDelivery: OutgoingDelivery? = null
    internal val scope: CoroutineScope
    internal val pendingOutgoingRepository: PendingOutgoingRepository
    internal val sessionManagers: Map<String, SessionManager>
    val sendState: MutableState<SendState>
    val deliveredTick: MutableIntState
    internal var retrySettings: RetrySettings
    private val transport: WebRtcTransport

    /**
     * Cancel the in-flight send and drop its pending record. Clearing `outgoingDelivery`
     * makes the burst loop exit on its next tick.
     */
    fun cancelSend() {
        // Captured before `outgoingDelivery` is cleared so its pending record can still be
        // cancelled.
        val stuck = outgoingDelivery
        deliveryJob?.cancel()
        outgoingDelivery = null
        sendState.value = SendState.Idle
        if (stuck != null) scope.launch { pendingOutgoingRepository.cancel(stuck.messageId) }
    }

    /**
     * Stop retrying one not-yet-delivered message. If it is the send currently in-flight,
     * cancel that too so the burst loop stops re-attempting it.
     */
    fun cancelPending(messageId: String) {
        // The pending record is cancelled whether or not this message is the one in flight.
        scope.launch { pendingOutgoingRepository.cancel(messageId) }
        val stuck = outgoingDelivery
        if (stuck?.messageId == messageId) {
            deliveryJob?.cancel()
            outgoingDelivery = null
            sendState.value = SendState.Idle
        }
    }

    private fun startOutgoingDelivery(identity: PairingIdentity, messageId: String, timestamp: Long, text: String) {
        val delivery = OutgoingDelivery(messageId, timestamp, text)
        outgoingDelivery = delivery
        sendState.value = SendState.Sending(messageId = messageId, text = text)
        // `outgoingDelivery` is already set to the new delivery, so a loop from an older job stops
        // on its next check even before this cancel reaches it.
        deliveryJob?.cancel()
        deliveryJob = scope.launch {
            // Stage the message in the pending outbox first, so it can still be retried later
            // if this delivery fails.
            pendingOutgoingRepository.stage(identity.addressName, messageId, timestamp, text, 0L)
            val delivered = deliverWithReconnect(identity, what = "Delivery $messageId", stillWanted = {
                outgoingDelivery == delivery
            }) { attempts ->
                attemptBurst(identity, delivery, attempts)
            }
            // Acts only if this delivery is still current; a replacement or cancel has already
            // taken over the send state.
            if (!delivered && outgoingDelivery == delivery) {
                // Hand the message off to the background retry and clear the in-flight send.
                Log.w("JalneViaCrypto", "Delivery failed for $messageId after burst + reconnect + retry \u2014 handing off to background retry.")
                outgoingDelivery = null
                sendState.value = SendState.Idle
                // Bumped even though nothing was delivered, so observers of the tick refresh and
                // show the message as pending.
                deliveredTick.intValue++
                notifyFailure("Not delivered yet \u2014 will keep retrying automatically.")
                // Schedule the next background attempt after the fast-tail retry delay.
                val now = System.currentTimeMillis()
                pendingOutgoingRepository.updateNextAttempt(
                    messageId,
                    now + fastTailRetryDelayMs(timestamp, now, retrySettings),
                )
            }
        }
    }

    /**
     * Send [delivery]'s chat message every second, up to [attempts] times. Returns true as soon
     * as the delivery has been cleared (acknowledged), false when it was replaced by another
     * delivery or every attempt went unanswered.
     */
    private suspend fun attemptBurst(
        identity: PairingIdentity,
        delivery: OutgoingDelivery,
        attempts: Int,
    ): Boolean {
        repeat(attempts) {
            // Null means the send was cleared, which counts as success; a different non-null
            // delivery means it was replaced, and the burst then reports false.
            if (outgoingDelivery != delivery) return outgoingDelivery == null
            // With no session or no open transport, nothing is sent, but the attempt still counts
            // and still waits out its delay.
            sessionManagers[identity.addressName]?.takeIf { transport.isOpen(identity.addressName) }?.let { encryptedSession ->
                val wire = encryptedSession.encrypt(
                    MessageEnvelopeCodec.encode(
                        MessageEnvelope.Chat(delivery.messageId, delivery.timestamp, delivery.text),
                    ),
                )
                transport.send(identity.addressName, 1.toByte(), wire)
            }
            // The delay also follows the last attempt, so a burst of 3 lasts about 3 seconds and
            // leaves time for the final reply.
            delay(OUTGOING_DELIVERY_RETRY_DELAY_MS)
        }
        return false
    }

    /**
     * Get one delivery attempt through to [identity]:
     *
     *  1. If the link is alive, burst over the existing channel for
     *     [RECONNECT_CONFIRMATION_SECONDS] attempts. If ICE is restarting, wait for it and burst
     *     again once the link is back.
     *  2. Otherwise tear the connection down, reconnect via push, and burst once more over the
     *     fresh channel.
     *
     * [stillWanted] lets the caller bail out cleanly if the delivery stopped being wanted while
     * we were waiting.
     */
    private suspend fun deliverWithReconnect(
        identity: PairingIdentity,
        what: String,
        stillWanted: () -> Boolean = { true },
        burst: suspend (attempts: Int) -> Boolean,
    ): Boolean {
        val addressName = identity.addressName

        if (isLinkAlive(addressName)) {
            if (burst(RECONNECT_CONFIRMATION_SECONDS)) return true
            // ICE is already restarting: wait for it instead of tearing the link down.
            if (transport.isRestarting(addressName)) {
                Log.d("JalneViaCrypto", "$what: connection to $addressName is restarting ICE \u2014 waiting for it.")
                // Polls every 100 ms; only the transport or stillWanted can end the wait, since
                // there is no timeout here.
                while (transport.isRestarting(addressName) && stillWanted()) delay(100)
                if (isLinkAlive(addressName) && stillWanted()) {
                    // 30 one-second attempts, about 30 seconds, to allow for a slower recovered
                    // link.
                    if (burst(30)) return true
                }
            }
            Log.d("JalneViaCrypto", "$what: no answer from $addressName within ${RECONNECT_CONFIRMATION_SECONDS}s \u2014 reconnecting via push.")
        } else {
            // No point burst-probing a link already known to be dead — go straight for the
            // nudge.
            Log.d("JalneViaCrypto", "$what: link to $addressName isn't alive \u2014 reconnecting via push straight away.")
        }

        // Checked before the teardown so an abandoned send never resets a connection.
        if (!stillWanted()) return false
        resetConnection(addressName)
        val reconnected = waitForReconnect(identity)
        // A failed reconnect returns false without another burst; the caller then hands the
        // message to background retry.
        if (!reconnected || !stillWanted()) return false
        // One final burst attempt over the fresh channel before giving up on this send for now.
        return burst(30)
    }

}

/** How many one-second attempts to burst over an existing channel before concluding it's
 * silently dead (see [AppController.deliverWithReconnect] step 1). */
private const val RECONNECT_CONFIRMATION_SECONDS = 3

/** Pause between re-sends of an unacked outgoing message within a burst. */
private const val OUTGOING_DELIVERY_RETRY_DELAY_MS = 1_000L
