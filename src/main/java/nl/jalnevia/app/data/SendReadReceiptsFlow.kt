/*
 * Exposes the send-read-receipts setting as a Boolean stream by wrapping each collection of the
 * preferences flow.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SendReadReceiptsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SendReadReceiptsFlowCollector(collector))
    }
}
