/*
 * Turns a preferences flow into a Boolean flow. Each collect subscribes upstream through
 * AppLockBiometricsEnabledCollector, which reads the flag from every snapshot.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppLockBiometricsEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(AppLockBiometricsEnabledCollector<Any>(collector))
}
