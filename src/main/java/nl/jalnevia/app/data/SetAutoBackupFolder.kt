package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_FOLDER
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_PROBLEM

/** Change the automatic backup folder, keeping its key, and clear any recorded problem. */
internal fun MutablePreferences.setAutoBackupFolder(folder: String) {
    // The wrapped key is left as is, so backups in the new folder use the same key.
    this[AUTO_BACKUP_FOLDER] = folder
    remove(AUTO_BACKUP_PROBLEM)
}
