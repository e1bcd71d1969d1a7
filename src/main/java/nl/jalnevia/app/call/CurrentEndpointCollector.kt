/*
 * Records each new current audio endpoint on the call, mirrors whether it is the speaker into
 * shared state, then refreshes proximity for the call.
 */
package nl.jalnevia.app.call

import androidx.core.telecom.CallEndpointCompat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CurrentEndpointCollector(
    private val call: CallManager.Call,
    private val manager: CallManager,
) : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(endpoint: CallEndpointCompat) {
        call.currentEndpoint = endpoint
        manager._state.update {
            // A null state is left null, and only TYPE_SPEAKER sets speakerOn to true.
            it?.copy(speakerOn = endpoint.type == CallEndpointCompat.TYPE_SPEAKER)
        }
        manager.updateProximity(call)
    }
}
