/*
 * Turns a Preferences flow into a Boolean flow: each collect subscribes upstream and routes every
 * snapshot through an UpdateCheckEnabledCollector wrapping the caller.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(UpdateCheckEnabledCollector(collector))
    }
}
