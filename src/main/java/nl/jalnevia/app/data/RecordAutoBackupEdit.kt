/*
 * Stores the given time as the last auto-backup time and removes any stored backup problem, both
 * in one preferences edit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_LAST_AT
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_PROBLEM

internal class RecordAutoBackupEdit(private val at: Long) : suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		preferences[AUTO_BACKUP_LAST_AT] = at
		// Removing a key that is not present leaves the preferences unchanged, so this line is
		// harmless when no problem was recorded.
		preferences.remove(AUTO_BACKUP_PROBLEM)
	}
}
