package nl.jalnevia.app.call

import android.telecom.DisconnectCause

/** Telecom reports the call as disconnected; hang up unless it already ended. */
internal suspend fun CallManager.onTelecomDisconnect(
    call: CallManager.Call,
    cause: DisconnectCause,
) {
    // The cause is never read, so every disconnect reason ends the call the same way.
    if (!call.ended) hangUp()
}
