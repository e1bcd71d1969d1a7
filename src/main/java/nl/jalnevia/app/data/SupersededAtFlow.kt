/*
 * Presents a Preferences flow as a nullable Long flow: each collect call subscribes upstream
 * again, wrapping the caller's collector in SupersededAtCollector to extract each value.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SupersededAtFlow(
    private val flow: Flow<Preferences>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        flow.collect(SupersededAtCollector(collector))
    }
}
