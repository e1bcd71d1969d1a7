/*
 * Emits the SHOW_THREAD_PICTURES flag for each Preferences snapshot the upstream flow produces.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowThreadPicturesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // When the key is absent, the default true is emitted.
        upstream.collect { preferences ->
            collector.emit(preferences[IdentityRepository.Keys.SHOW_THREAD_PICTURES] ?: true)
        }
    }
}
