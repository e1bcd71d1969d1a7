/*
 * Turns auto backup off and deletes its folder, key, last-run time and problem entries, so no
 * earlier backup state remains.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAutoBackup(prefs: MutablePreferences) {
    prefs[IdentityRepository.Keys.AUTO_BACKUP_ON] = false
    listOf(
        IdentityRepository.Keys.AUTO_BACKUP_FOLDER,
        IdentityRepository.Keys.AUTO_BACKUP_KEY,
        IdentityRepository.Keys.AUTO_BACKUP_LAST_AT,
        IdentityRepository.Keys.AUTO_BACKUP_PROBLEM,
    ).forEach { prefs.remove(it) }
}
