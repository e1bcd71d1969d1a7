package nl.jalnevia.app.call

import kotlinx.coroutines.delay

import nl.jalnevia.app.crypto.CallEndReason
import nl.jalnevia.app.data.db.CallOutcome

/** If still dialing 15 s later, the peer is out of reach — end with "Not reachable". */
internal suspend fun CallManager.watchUnreachable(call: CallManager.Call) {
    delay(15_000)
    // Any phase other than CALLING leaves the call alone.
    if (_state.value?.phase == CallPhase.CALLING) {
        finish(call, CallOutcome.UNREACHABLE, "Not reachable", CallEndReason.CANCELLED)
    }
}
