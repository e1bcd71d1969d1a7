/*
 * Turns each Preferences snapshot given to emit into the UPDATE_CHECK_ENABLED Boolean and passes
 * it straight to the wrapped collector, one value per snapshot.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateCheckEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // missing key -> default ON
        collector.emit(value[IdentityRepository.Keys.UPDATE_CHECK_ENABLED] ?: true)
    }
}
