/*
 * Forwards Telecom's current-endpoint updates to a collector tied to this manager and call.
 */
package nl.jalnevia.app.call

import androidx.core.telecom.CallControlScope

internal suspend fun CallManager.collectCurrentEndpoint(
    scope: CallControlScope,
    call: CallManager.Call,
) {
    scope.currentCallEndpoint.collect(CurrentEndpointCollector(call, this))
}
