/*
 * Turns each preferences snapshot into one AutoBackupState and emits it downstream.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Auto-backup: enabled + whether configured (folder and key set) + the saved config/status. */
class AutoBackupStateCollector(
    private val downstream: FlowCollector<IdentityRepository.AutoBackupState>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Positional arguments must match the AutoBackupState constructor order; missing enabled
        // becomes false, interval and keep take defaults, and folder, last time and problem stay
        // null.
        val state =
            IdentityRepository.AutoBackupState(
                value[IdentityRepository.Keys.AUTO_BACKUP_ON] ?: false,
                value[IdentityRepository.Keys.AUTO_BACKUP_FOLDER] != null && value[IdentityRepository.Keys.AUTO_BACKUP_KEY] != null,
                value[IdentityRepository.Keys.AUTO_BACKUP_FOLDER],
                value[IdentityRepository.Keys.AUTO_BACKUP_INTERVAL_DAYS] ?: DEFAULT_AUTO_BACKUP_INTERVAL_DAYS,
                value[IdentityRepository.Keys.AUTO_BACKUP_KEEP] ?: DEFAULT_AUTO_BACKUP_KEEP,
                value[IdentityRepository.Keys.AUTO_BACKUP_LAST_AT],
                value[IdentityRepository.Keys.AUTO_BACKUP_PROBLEM],
            )
        // Configured and enabled are independent: a stored folder with no key reports configured
        // false even when enabled is true.
        downstream.emit(state)
    }
}
