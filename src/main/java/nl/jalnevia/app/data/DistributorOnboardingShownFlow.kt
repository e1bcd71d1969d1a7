/*
 * Turns a Preferences flow into a Boolean flow with no flow operators: each collect call wraps the
 * caller's collector in a new DistributorOnboardingShownCollector and collects upstream through
 * it.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DistributorOnboardingShownFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DistributorOnboardingShownCollector(collector))
    }
}
