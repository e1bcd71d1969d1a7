/*
 * Reads the app-lock enabled flag from each preferences snapshot and emits it downstream, so a
 * store where the key was never written emits false.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ObserveAppLockEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[IdentityRepository.Keys.APP_LOCK_ENABLED] ?: false)
    }
}
