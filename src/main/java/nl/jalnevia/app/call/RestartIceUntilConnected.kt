package nl.jalnevia.app.call

import android.util.Log
import kotlinx.coroutines.delay
import nl.jalnevia.app.crypto.MessageEnvelope

/**
 * Drives an ICE restart: creates a renewed offer and resends it to the peer over signaling
 * every 700ms while the restart is still pending, for at most 20s or until the call ends.
 */
internal suspend fun restartIceUntilConnected(media: CallMedia, call: CallManager.Call, manager: CallManager) {
    try {
        // Retry a few times until the offer carries ICE candidates.
        var localDescription = media.restartOffer()
        var attempts = 1
        // Up to 5 offers, about 2s of waits. After the fifth, the last offer is used even without
        // candidates.
        while (!localDescription.second.contains("a=candidate") && attempts < 5) {
            delay(500)
            localDescription = media.restartOffer()
            attempts++
        }
        val (restartId, sdp) = localDescription
        val untilMs = System.currentTimeMillis() + 20_000
        // The loop stops once the pending id changes (restart settled or replaced). At 700ms
        // spacing, 20s allows about 29 sends.
        while (media.pendingRestartId() == restartId && System.currentTimeMillis() < untilMs && !call.ended) {
            manager.signaling.send(
                call.addressName,
                MessageEnvelope.CallRestart(call.callId, restartId, sdp, isAnswer = false),
            )
            delay(700)
        }
    } catch (e: Exception) {
        Log.e("JalneViaCall", "Call ICE restart failed", e)
    }
}
