/*
 * Exposes the update check interval as a Flow<Int>; each collect runs the upstream Preferences
 * flow through an UpdateCheckIntervalDaysCollector.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckIntervalDaysFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(UpdateCheckIntervalDaysCollector(collector))
    }
}
