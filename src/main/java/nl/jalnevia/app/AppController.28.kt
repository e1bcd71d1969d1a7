package nl.jalnevia.app

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.transport.WebRtcTransport

class AppController {

    private val transport: WebRtcTransport
    private val sessionManagers = mutableMapOf<String, SessionManager>()
    private val lastConnectionResetAt = mutableMapOf<String, Long>()

    suspend fun resetConnection(addressName: String) {
        // Hold the per-peer lock across the whole reset so two resets of the
        // same peer can't interleave and kill each other's fresh handshake.
        signalLock(addressName).withLock {
            // Cooldown: if this peer was reset recently, keep that attempt
            // instead of tearing it down again.
            val now = System.currentTimeMillis()
            // The window counts from the last reset that actually ran, because only
            // forceResetConnection records the time. Calls skipped here never extend it, so a
            // reset at 0s blocks later calls until 30s.
            lastConnectionResetAt[addressName]?.let { last ->
                if (now - last < CONNECTION_RESET_COOLDOWN_MS) {
                    Log.d("JalneViaCrypto", "Connection to $addressName was reset ${(now - last) / 1000}s ago — keeping that fresh attempt.")
                    return
                }
            }
            forceResetConnection(addressName)
        }
    }

    /** Force-reset a peer's connection: drop its session and close the transport so the
     *  next connection starts with a fresh handshake. */
    private fun forceResetConnection(addressName: String) {
        // Record the reset so a duplicate resetConnection call backs off.
        lastConnectionResetAt[addressName] = System.currentTimeMillis()
        Log.d("JalneViaCrypto", "Resetting connection state for $addressName — fresh handshake on the next connection.")
        sessionManagers.remove(addressName)
        transport.close(addressName, reason = "reset for a fresh handshake")
    }

    suspend fun waitForReconnect(identity: PairingIdentity): Boolean {
        // Bounded by a real clock. Hold up to 30s for the peer to come back online.
        val deadline = System.currentTimeMillis() + 30_000L
        // Starting at 0 makes the first pass signal at once. After that the peer is signalled
        // every 3s and checked every 100ms, so about ten signals fit in the 30s wait.
        var nextSignal = 0L
        while (!isReconnected(identity.addressName) && System.currentTimeMillis() < deadline) {
            // Keep signalling the peer at a fixed interval while waiting.
            if (System.currentTimeMillis() >= nextSignal) {
                signalPeer(identity)
                nextSignal = System.currentTimeMillis() + SIGNAL_INTERVAL_MS
            }
            delay(POLL_INTERVAL_MS)
        }
        // Check once more after the loop, so a reconnect that lands just as the deadline passes
        // still counts as success.
        return isReconnected(identity.addressName)
    }

    companion object {
        private const val POLL_INTERVAL_MS = 100L
        private const val SIGNAL_INTERVAL_MS = 3_000L
        private const val CONNECTION_RESET_COOLDOWN_MS = 30_000L
    }

    private class ActiveTransfer(
        val role: TransferCode.Role,
        val peer: PairingIdentity,
        val peerWasContact: Boolean,
        val qrSecret: ByteArray? = null,
    ) {
        @Volatile var sha256: String? = null
        /**
         * Each deferred can complete only once, and any later complete call returns false.
         */
        val snapshot = CompletableDeferred<ByteArray>()

        val received = CompletableDeferred<Unit>()

        val finished = CompletableDeferred<Unit>()

        /** How the other end is named: "device" when a QR secret is set, else "phone". */
        val other: String get() = if (qrSecret != null) "device" else "phone"
    }

    private data class OutgoingDelivery(
        val messageId: String,
        val timestamp: Long,
        val text: String,
    )
}
