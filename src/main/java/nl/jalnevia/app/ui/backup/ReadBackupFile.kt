/*
 * Reads the picked file's bytes and detects its secret type, then stores both for the restore step
 * that follows. Failures only show a notice and leave the stored state unchanged.
 */
package nl.jalnevia.app.ui.backup

import android.net.Uri
import androidx.compose.runtime.MutableState
import nl.jalnevia.app.backup.BackupCrypto
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.data.SecretType

/** Reads the picked file and stores it with its secret type for the restore. */
internal suspend fun readBackupFile(
    manager: BackupManager,
    uri: Uri,
    showNotice: (String) -> Unit,
    restoreType: MutableState<SecretType?>,
    restoreFile: MutableState<ByteArray?>,
    restoreError: MutableState<String?>,
) {
    try {
        val file = manager.readFile(uri)
        // secretType runs before anything is stored, so a file it rejects never reaches
        // restoreFile or restoreType.
        restoreType.value = manager.secretType(file)
        restoreFile.value = file
        restoreError.value = null
    } catch (e: BackupCrypto.NotABackupException) {
        showNotice(e.message ?: "This is not a JalneVia backup file")
    } catch (e: Exception) {
        showNotice("Couldn't read the file: ${e.message}")
    }
}
