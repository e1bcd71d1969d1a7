package nl.jalnevia.app.data

import android.util.Base64
import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_FOLDER
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_KEY
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_LAST_AT
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_ON
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_PROBLEM

/** Switch automatic backup on with its folder and wrapped key; clears the last run time and any problem. */
internal fun MutablePreferences.setAutoBackupConfig(folder: String, wrapped: ByteArray) {
    this[AUTO_BACKUP_ON] = true
    this[AUTO_BACKUP_FOLDER] = folder
    // Stored as one Base64 string because the preference holds text; NO_WRAP keeps it on a single
    // line.
    this[AUTO_BACKUP_KEY] = Base64.encodeToString(wrapped, Base64.NO_WRAP)
    // A new folder and key start with no recorded run time and no recorded problem.
    remove(AUTO_BACKUP_LAST_AT)
    remove(AUTO_BACKUP_PROBLEM)
}
