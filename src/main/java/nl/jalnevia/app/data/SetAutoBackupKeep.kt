package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_KEEP

/** How many automatic backups to keep - clamped to 1..30. */
internal fun MutablePreferences.setAutoBackupKeep(count: Int) {
    // Out-of-range values are clamped, not rejected: 0 becomes 1, 50 becomes 30.
    this[AUTO_BACKUP_KEEP] = count.coerceIn(1, 30)
}
