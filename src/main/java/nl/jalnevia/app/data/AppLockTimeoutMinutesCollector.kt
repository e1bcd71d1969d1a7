/*
 * Maps each preferences snapshot to the stored app-lock timeout and emits it downstream, falling
 * back to DEFAULT_APP_LOCK_TIMEOUT_MINUTES when the key is absent.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** App-lock timeout in minutes. Default 5 min. */
class AppLockTimeoutMinutesCollector(private val downstream: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored values pass through without range checks, so zero or negative minutes reach
        // subscribers unchanged.
        downstream.emit(value[IdentityRepository.Keys.APP_LOCK_TIMEOUT_MINUTES] ?: DEFAULT_APP_LOCK_TIMEOUT_MINUTES)
    }
}
