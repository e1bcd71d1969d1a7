/*
 * Exposes the reshare flag as a Flow; every collect starts a fresh upstream collection through its
 * own DoNotReshareProfileCollector.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DoNotReshareProfileFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DoNotReshareProfileCollector(collector))
    }
}
