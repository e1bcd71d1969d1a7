/*
 * Turns a stream of DataStore preferences into a stream of RetrySettings by passing every upstream
 * snapshot through RetrySettingsFlowCollector.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RetrySettingsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<RetrySettings> {
    override suspend fun collect(collector: FlowCollector<RetrySettings>) {
        upstream.collect(RetrySettingsFlowCollector(collector))
    }
}
