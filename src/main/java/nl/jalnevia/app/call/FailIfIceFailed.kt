package nl.jalnevia.app.call

import kotlinx.coroutines.delay
import nl.jalnevia.app.crypto.CallEndReason
import nl.jalnevia.app.data.db.CallOutcome
import org.webrtc.PeerConnection

/**
 * After 20s, ends [call] as lost if it is still running and its ICE state is FAILED.
 */
internal suspend fun failIfIceFailed(call: CallManager.Call, manager: CallManager) {
    delay(20_000)
    // Only FAILED ends the call; any other ICE state, or null media, leaves it running.
    if (call.ended || call.media?.getIceState() != PeerConnection.IceConnectionState.FAILED) return
    // A call that was ever active is recorded as answered, even though it dropped.
    val answered = call.activeSince != null
    manager.finish(
        call,
        if (answered) CallOutcome.ANSWERED else CallOutcome.FAILED,
        "Connection lost",
        CallEndReason.FAILED,
    )
}
