/*
 * Presents a Preferences flow as a nullable String flow: each collect call subscribes upstream
 * again, wrapping the caller's collector in UpdateAvailableJsonCollector to extract each value.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateAvailableJsonFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(UpdateAvailableJsonCollector(collector))
    }
}
