/*
 * Maps each Preferences snapshot to the stored update check interval in days, falling back to
 * DEFAULT_UPDATE_CHECK_INTERVAL_DAYS when unset.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckIntervalDaysCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The fallback means downstream always gets a non-null Int, even before any interval is
        // saved.
        downstream.emit(value[IdentityRepository.Keys.UPDATE_CHECK_INTERVAL_DAYS] ?: DEFAULT_UPDATE_CHECK_INTERVAL_DAYS)
    }
}
