/*
 * Turns each Preferences snapshot from upstream into the SHOW_NAME_UPDATE_NOTIFICATIONS flag,
 * emitting one Boolean per upstream emission.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowNameUpdateNotificationsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects upstream afresh, and an absent key emits true.
        upstream.collect { preferences ->
            collector.emit(
                preferences[IdentityRepository.Keys.SHOW_NAME_UPDATE_NOTIFICATIONS] ?: true,
            )
        }
    }
}
