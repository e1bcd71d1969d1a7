/*
 * Saves a backup to the picked location using the secret's type and value, then shows a notice
 * with either success or the error message.
 */
package nl.jalnevia.app.ui.backup

import android.net.Uri
import androidx.compose.runtime.MutableState
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.data.SecretType

/** Writes the backup to the picked file and reports either way. */
internal suspend fun writeBackupFile(
    manager: BackupManager,
    uri: Uri,
    secret: Pair<SecretType, String>,
    showNotice: (String) -> Unit,
    busyText: MutableState<String?>,
) {
    try {
        manager.writeBackup(uri, secret.first, secret.second)
        showNotice("Backup saved")
    } catch (e: Exception) {
        showNotice("Couldn't save the backup: ${e.message}")
    } finally {
        // Clears the busy indicator whether or not the write succeeded.
        busyText.value = null
    }
}
