/*
 * Presents a Preferences flow as a Boolean flow: each collect call subscribes upstream again,
 * wrapping the caller's collector in ShowThreadTimestampCollector, which does the conversion.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowThreadTimestampFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ShowThreadTimestampCollector(collector))
    }
}
