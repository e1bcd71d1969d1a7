/*
 * Stores the interval clamped to 1..365, so 0 is saved as 1 and 400 as 365.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateCheckIntervalDaysEdit(days: Int): suspend (MutablePreferences) -> Unit =
    { it[IdentityRepository.Keys.UPDATE_CHECK_INTERVAL_DAYS] = days.coerceIn(1, 365) }
