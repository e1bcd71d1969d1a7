package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN

/** Mark the battery optimization prompt as shown. */
internal fun MutablePreferences.setBatteryOptimizationPromptShown() {
    // One-way flag: this setter can only set it to true.
    this[BATTERY_OPTIMIZATION_PROMPT_SHOWN] = true
}
