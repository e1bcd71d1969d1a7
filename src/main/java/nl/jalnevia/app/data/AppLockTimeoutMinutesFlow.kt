/*
 * Exposes the timeout as a Flow<Int>; every collect call wraps the given collector in
 * AppLockTimeoutMinutesCollector and collects the upstream preferences through it.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** App-lock timeout in minutes. Default 5 min. */
class AppLockTimeoutMinutesFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(AppLockTimeoutMinutesCollector(collector))
    }
}
