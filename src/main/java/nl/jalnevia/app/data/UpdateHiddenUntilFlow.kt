/*
 * Exposes UPDATE_HIDDEN_UNTIL as a Flow<Long>; each collect runs the upstream Preferences flow
 * through an UpdateHiddenUntilCollector.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateHiddenUntilFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(UpdateHiddenUntilCollector(collector))
    }
}
