/*
 * Writes retry settings as four preference keys: the period and interval values plus their units.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetRetrySettings(
    private val settings: RetrySettings,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.RETRY_PERIOD_VALUE] = settings.periodValue
        // Units are stored as their name strings, so renaming a unit changes the saved text.
        preferences[Keys.RETRY_PERIOD_UNIT] = settings.periodUnit.name
        preferences[Keys.RETRY_INTERVAL_VALUE] = settings.intervalValue
        preferences[Keys.RETRY_INTERVAL_UNIT] = settings.intervalUnit.name
    }
}
