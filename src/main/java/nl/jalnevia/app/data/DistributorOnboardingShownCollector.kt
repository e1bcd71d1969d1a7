/*
 * Reads one Boolean flag out of each DataStore Preferences snapshot and passes it on to the
 * wrapped collector; DistributorOnboardingShownFlow creates one of these per collection.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DistributorOnboardingShownCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A snapshot without the key emits false.
        downstream.emit(value[IdentityRepository.Keys.DISTRIBUTOR_ONBOARDING_SHOWN] ?: false)
    }
}
