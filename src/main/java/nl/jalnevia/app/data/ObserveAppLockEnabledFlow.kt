/*
 * Flow of the app-lock enabled flag: each collect starts its own collection of the source
 * preferences, and ObserveAppLockEnabledCollector turns every snapshot into a Boolean.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAppLockEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ObserveAppLockEnabledCollector(collector))
    }
}
