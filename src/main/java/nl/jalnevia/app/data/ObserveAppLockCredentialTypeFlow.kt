/*
 * Wraps a flow of preferences snapshots as a flow of nullable SecretType values; each collect
 * subscribes to the source and hands every snapshot to an AppLockCredentialTypeCollector built
 * around the downstream collector.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAppLockCredentialTypeFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
) : Flow<SecretType?> {
    override suspend fun collect(collector: FlowCollector<SecretType?>) {
        source.collect(AppLockCredentialTypeCollector<Any>(collector))
    }
}
