/*
 * Ends the Telecom call, reporting the disconnect as initiated locally.
 */
package nl.jalnevia.app.call

import androidx.core.telecom.CallControlScope

import android.telecom.DisconnectCause

internal suspend fun disconnectCall(scope: CallControlScope) {
    scope.disconnect(DisconnectCause(DisconnectCause.LOCAL))
}
