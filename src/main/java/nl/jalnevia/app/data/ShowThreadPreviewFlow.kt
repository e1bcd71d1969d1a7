/*
 * Maps each upstream Preferences snapshot to the SHOW_THREAD_PREVIEW flag as a Boolean.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowThreadPreviewFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An absent key defaults to false here, whereas the other two flags default to true.
        upstream.collect { preferences ->
            collector.emit(preferences[IdentityRepository.Keys.SHOW_THREAD_PREVIEW] ?: false)
        }
    }
}
