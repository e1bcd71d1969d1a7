/*
 * Builds one RetrySettings for each preferences snapshot and emits it downstream, filling any
 * absent field from RetrySettings.DEFAULT.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RetrySettingsFlowCollector(
    private val collector: FlowCollector<RetrySettings>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each field falls back on its own, so a snapshot holding only RETRY_PERIOD_VALUE keeps
        // the default unit and interval. Units are stored as enum names, and valueOf throws for a
        // name matching no RetryTimeUnit constant, ending the collection.
        collector.emit(
            RetrySettings(
                periodValue = value[IdentityRepository.Keys.RETRY_PERIOD_VALUE]
                    ?: RetrySettings.DEFAULT.periodValue,
                periodUnit = value[IdentityRepository.Keys.RETRY_PERIOD_UNIT]
                    ?.let(RetryTimeUnit::valueOf)
                    ?: RetrySettings.DEFAULT.periodUnit,
                intervalValue = value[IdentityRepository.Keys.RETRY_INTERVAL_VALUE]
                    ?: RetrySettings.DEFAULT.intervalValue,
                intervalUnit = value[IdentityRepository.Keys.RETRY_INTERVAL_UNIT]
                    ?.let(RetryTimeUnit::valueOf)
                    ?: RetrySettings.DEFAULT.intervalUnit,
            ),
        )
    }
}
