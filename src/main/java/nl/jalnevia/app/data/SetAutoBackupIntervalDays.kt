/*
 * Stores the automatic backup interval in these preferences.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_INTERVAL_DAYS

/** Days between automatic backups - clamped to 1..365. */
internal fun MutablePreferences.setAutoBackupIntervalDays(days: Int) {
    // Example: 0 becomes 1, 400 becomes 365.
    this[AUTO_BACKUP_INTERVAL_DAYS] = days.coerceIn(1, 365)
}
