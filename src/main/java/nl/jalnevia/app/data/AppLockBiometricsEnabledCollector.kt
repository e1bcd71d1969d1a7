/*
 * Reads the app-lock biometrics flag from each preferences snapshot and forwards it downstream,
 * emitting false when the key is absent.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLockBiometricsEnabledCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = downstream.emit(
        value = value[IdentityRepository.Keys.APP_LOCK_BIOMETRICS_ENABLED] ?: false
    )
}
