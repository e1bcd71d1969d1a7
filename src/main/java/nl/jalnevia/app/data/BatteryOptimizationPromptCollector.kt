/*
 * Reads the battery optimization prompt flag from each preferences snapshot and forwards it
 * downstream.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BatteryOptimizationPromptCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An unset key counts as false, and any value that is not Preferences throws on the cast.
        collector.emit((value as Preferences)[IdentityRepository.Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN] ?: false)
    }
}
