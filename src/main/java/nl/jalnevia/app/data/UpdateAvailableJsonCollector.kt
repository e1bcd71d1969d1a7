/*
 * Passes the UPDATE_AVAILABLE_JSON string of each Preferences snapshot on unparsed to the wrapped
 * collector, emitting null whenever that key is unset.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateAvailableJsonCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[IdentityRepository.Keys.UPDATE_AVAILABLE_JSON])
    }
}
