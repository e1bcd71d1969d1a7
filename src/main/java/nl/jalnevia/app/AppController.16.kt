package nl.jalnevia.app

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.crypto.SignalKind

class AppController(private val scope: CoroutineScope) {
    private val sessionManagers = mutableMapOf<String, SessionManager>()
    private val lastConnectionResetAt = mutableMapOf<String, Long>()

    /** Send our connection offer to a peer, reusing a pending one if there is one. */
    fun signalPeer(peer: PairingIdentity) {
        // Same "address/kind" format as sendSignal, so an offer sent by either path blocks a
        // duplicate from the other.
        val key = "${peer.addressName}/${SignalKind.OFFER}"
        if (!signalsInFlight.add(key)) {
            Log.d("JalneViaCrypto", "Offer to ${peer.addressName} already being sent — skipping duplicate.")
            return
        }
        scope.launch {
            try {
                val lock = signalLock(peer.addressName)
                // The per-peer lock makes the open, pending and connecting checks plus offer
                // creation one step, so two launches for the same peer can't both create an offer.
                val offer = lock.withLock {
                    // Early returns from inside the lock still run the finally below, so the
                    // in-flight key is cleared.
                    if (transport.isOpen(peer.addressName)) return@launch
                    transport.pendingOffer(peer.addressName)
                        ?: if (transport.isConnecting(peer.addressName)) {
                            // The peer already offered and we're connecting — don't
                            // disturb that negotiation with an offer of our own.
                            Log.d("JalneViaCrypto", "Already answering ${peer.addressName}'s offer — no offer of our own.")
                            return@launch
                        } else {
                            // No offer pending and not connecting — start completely fresh.
                            sessionManagers.remove(peer.addressName)
                            // Recorded only when starting fresh, not when a pending offer is
                            // reused.
                            lastConnectionResetAt[peer.addressName] = System.currentTimeMillis()
                            transport.createOffer(peer.addressName)
                        }
                }
                // The offer is sent after the lock is released.
                doSendSignal(peer, SignalKind.OFFER, offer.first, offer.second)
            } catch (e: Exception) {
                Log.e("JalneViaCrypto", "Couldn't offer a connection to ${peer.addressName}", e)
            } finally {
                // Cleared on success, early return or failure; otherwise every later offer to this
                // peer would be skipped.
                signalsInFlight.remove(key)
            }
        }
    }

    // Signals that are mid-send, keyed "address/kind"; guards against sending duplicates.
    private val signalsInFlight = mutableSetOf<String>()

    /** Sends a signal to [peer] without waiting for it. Deduped per (peer, kind). */
    private fun sendSignal(
        peer: PairingIdentity,
        kind: SignalKind,
        offerId: String = "",
        sdp: String = "",
    ) {
        val key = "${peer.addressName}/$kind"
        if (!signalsInFlight.add(key)) {
            Log.d("JalneViaCrypto", "$kind to ${peer.addressName} already in flight — skipping duplicate.")
            return
        }
        scope.launch {
            try {
                doSendSignal(peer, kind, offerId, sdp)
            } finally {
                // Runs even if the send throws, so later signals of this kind to this peer aren't
                // blocked.
                signalsInFlight.remove(key)
            }
        }
    }
}
