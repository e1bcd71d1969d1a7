/*
 * Turns the already-read backup bytes and the entered secret into a restore preview. A wrong
 * secret keeps the file so the user can try again, while any other failure clears the whole
 * restore state.
 */
package nl.jalnevia.app.ui.backup

import androidx.compose.runtime.MutableState
import nl.jalnevia.app.backup.BackupCrypto
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.data.SecretType

/**
 * Opens the already-read file with the entered secret and records what the
 * restore screen needs next (the preview, or a wrong-secret message).
 */
internal suspend fun loadBackupForRestore(
    manager: BackupManager,
    file: ByteArray,
    secret: String,
    type: SecretType,
    showNotice: (String) -> Unit,
    restoreParsed: MutableState<ProfileSnapshot.Parsed?>,
    replacesData: MutableState<Boolean>,
    restoreError: MutableState<String?>,
    restoreFile: MutableState<ByteArray?>,
    restoreType: MutableState<SecretType?>,
    busyText: MutableState<String?>,
) {
    try {
        restoreParsed.value = manager.open(file, secret)
        // Set only after open succeeds, and records whether profile data already exists.
        replacesData.value = manager.hasProfileData()
    } catch (_: BackupCrypto.WrongSecretException) {
        // The stored file and its type stay set here, so the secret can be entered again. The
        // wording follows the secret type.
        restoreError.value =
            if (type == SecretType.PIN) {
                "Wrong PIN, or the file is damaged"
            } else {
                "Wrong password, or the file is damaged"
            }
    } catch (e: Exception) {
        // Any other failure drops the file, its type and any preview, which ends the restore flow.
        resetRestore(restoreFile, restoreType, restoreError, restoreParsed)
        showNotice("Couldn't read the backup: ${e.message}")
    } finally {
        // Runs on every outcome, so the busy indicator clears after success and after failure.
        busyText.value = null
    }
}
