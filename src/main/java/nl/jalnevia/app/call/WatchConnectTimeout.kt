package nl.jalnevia.app.call

import kotlinx.coroutines.delay

import nl.jalnevia.app.crypto.CallEndReason
import nl.jalnevia.app.data.db.CallOutcome

/**
 * Without a bound, a call could sit on "Connecting…" forever. Give media 20
 * seconds to become active; if it hasn't and the call hasn't ended, end it.
 */
internal suspend fun CallManager.watchConnectTimeout(call: CallManager.Call) {
    delay(20_000)
    // activeSince set means media came up; the ended check keeps an already-finished call from
    // being finished again.
    if (call.activeSince == null && !call.ended) {
        finish(call, CallOutcome.FAILED, "Couldn't connect", CallEndReason.FAILED)
    }
}
