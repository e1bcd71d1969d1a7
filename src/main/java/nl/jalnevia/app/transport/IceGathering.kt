package nl.jalnevia.app.transport

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/**
 * Kapselt das duale ICE-Gathering-Signal: (A) `onIceGatheringChange(COMPLETE)`.
 * (B) Grace-Timer nach dem ersten server-reflexiven (srflx-)Kandidaten. Haengt immer Max-Timeout.
 */
internal class IceGathering(private val scope: CoroutineScope) {
    @Volatile private var gathered = CompletableDeferred<String>()
    @Volatile private var graceStarted = false

    fun newRound() {
        // Each round needs a fresh deferred, because a completed one would make await() return at
        // once.
        gathered = CompletableDeferred()
        graceStarted = false
    }

    fun onGatheringChange(state: PeerConnection.IceGatheringState) {
        // complete() on an already completed deferred does nothing, so the first signal of a round
        // wins.
        if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.complete("complete")
    }

    fun onCandidate(candidate: IceCandidate) {
        // Only the first srflx candidate of a round starts the grace timer; later ones are
        // ignored.
        if (candidate.sdp.contains(" typ srflx ") && !graceStarted) {
            graceStarted = true
            // The grace timer completes the round it was started in, not a later one.
            val round = gathered
            scope.launch {
                delay(GRACE_MS)
                round.complete("srflx+grace")
            }
        }
    }

    /** Wartet bis zum ersten Signal oder Max-Timeout; liefert den Grund. */
    suspend fun await(): String = withTimeoutOrNull(MAX_MS) { gathered.await() } ?: "max $MAX_MS ms"

    companion object {
        private const val GRACE_MS = 300L
        private const val MAX_MS = 5000L
    }
}
