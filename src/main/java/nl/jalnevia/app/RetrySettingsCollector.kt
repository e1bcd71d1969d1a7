/*
 * Keeps the controller's retrySettings equal to the most recent value emitted by the collected
 * flow.
 */
package nl.jalnevia.app

import kotlinx.coroutines.flow.FlowCollector
import nl.jalnevia.app.data.RetrySettings

class RetrySettingsCollector(private val controller: AppController) : FlowCollector<RetrySettings> {
    override suspend fun emit(value: RetrySettings) {
        controller.retrySettings = value
    }
}
