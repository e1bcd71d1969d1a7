/*
 * Stores each list of available audio endpoints that Telecom emits on the call, replacing the
 * previous list.
 */
package nl.jalnevia.app.call

import androidx.core.telecom.CallEndpointCompat

import kotlinx.coroutines.flow.FlowCollector

internal class AvailableEndpointsCollector(
    private val call: CallManager.Call,
) : FlowCollector<List<CallEndpointCompat>> {
    override suspend fun emit(value: List<CallEndpointCompat>) { call.endpoints = value }
}
