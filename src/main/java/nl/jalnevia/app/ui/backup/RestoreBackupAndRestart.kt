package nl.jalnevia.app.ui.backup

import androidx.compose.runtime.MutableState
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.data.SecretType

/**
 * Commits a previewed restore and restarts the app. On failure the restore
 * state is reset and the error is shown.
 */
internal suspend fun restoreBackupAndRestart(
    manager: BackupManager,
    parsed: ProfileSnapshot.Parsed,
    showNotice: (String) -> Unit,
    busyText: MutableState<String?>,
    restoreFile: MutableState<ByteArray?>,
    restoreType: MutableState<SecretType?>,
    restoreError: MutableState<String?>,
    restoreParsed: MutableState<ProfileSnapshot.Parsed?>,
) {
    try {
        // Busy text is cleared only on failure; on success the app restarts.
        manager.restoreAndRestart(parsed)
    } catch (e: Exception) {
        busyText.value = null
        // Resetting means the user must pick the file again.
        resetRestore(restoreFile, restoreType, restoreError, restoreParsed)
        showNotice("Restore failed: ${e.message}")
    }
}
