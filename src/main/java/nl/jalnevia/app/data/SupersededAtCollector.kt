/*
 * Passes the SUPERSEDED_AT value of each Preferences snapshot on to the wrapped collector,
 * emitting null whenever that key is unset.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SupersededAtCollector(
    private val collector: FlowCollector<Long?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[IdentityRepository.Keys.SUPERSEDED_AT])
    }
}
