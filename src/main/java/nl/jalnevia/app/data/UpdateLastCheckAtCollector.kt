/*
 * Forwards the UPDATE_LAST_CHECK_AT value from each Preferences snapshot as a nullable Long.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpdateLastCheckAtCollector(
    private val downstream: FlowCollector<Long?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the interval and hidden-until collectors, there is no fallback, so an unset key
        // emits null.
        downstream.emit(value[IdentityRepository.Keys.UPDATE_LAST_CHECK_AT])
    }
}
