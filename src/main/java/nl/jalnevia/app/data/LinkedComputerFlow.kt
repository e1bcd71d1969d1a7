/*
 * Flow of the optional linked-computer pair; each collect wraps the downstream collector in a
 * LinkedComputerCollector, which emits one value per upstream snapshot.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LinkedComputerFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Pair<String, Long>?> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Long>?>) {
        upstream.collect(LinkedComputerCollector(collector))
    }
}
