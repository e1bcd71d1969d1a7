/*
 * Maps each Preferences snapshot to the reshare flag and emits it to the collector that
 * DoNotReshareProfileFlow wraps.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DoNotReshareProfileCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key defaults to true, unlike the onboarding flag, which defaults to false.
        downstream.emit(value[IdentityRepository.Keys.DO_NOT_RESHARE_PROFILE] ?: true)
    }
}
