package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.AUTO_BACKUP_PROBLEM

/** Record a problem with the automatic backup; null clears it. */
internal fun MutablePreferences.setAutoBackupProblem(problem: String?) {
    // Null removes the key, since a preference value cannot be set to null.
    if (problem == null) remove(AUTO_BACKUP_PROBLEM) else this[AUTO_BACKUP_PROBLEM] = problem
}
