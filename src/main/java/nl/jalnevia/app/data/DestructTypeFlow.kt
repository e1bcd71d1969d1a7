/*
 * Provides the stored destruct type, or null, for each preferences snapshot, with a fresh decoding
 * collector for each collection.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DestructTypeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: IdentityRepository
) : Flow<SecretType?> {
    override suspend fun collect(collector: FlowCollector<SecretType?>) {
        upstream.collect(DestructTypeCollector(collector, repository))
    }
}
