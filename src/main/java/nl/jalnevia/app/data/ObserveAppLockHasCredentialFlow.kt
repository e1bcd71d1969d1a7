/*
 * Flow that tells whether an app-lock credential is stored; each collect subscribes to the source
 * preferences and maps every snapshot through ObserveAppLockHasCredentialCollector.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAppLockHasCredentialFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ObserveAppLockHasCredentialCollector(collector))
    }
}
