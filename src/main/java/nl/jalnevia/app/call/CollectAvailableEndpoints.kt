/*
 * Feeds Telecom's available-endpoint updates into the call, suspending for as long as collection
 * runs.
 */
package nl.jalnevia.app.call

import androidx.core.telecom.CallControlScope

internal suspend fun collectAvailableEndpoints(
    scope: CallControlScope,
    call: CallManager.Call,
) {
    scope.availableEndpoints.collect(AvailableEndpointsCollector(call))
}
