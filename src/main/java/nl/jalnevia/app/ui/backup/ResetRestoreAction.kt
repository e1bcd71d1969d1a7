package nl.jalnevia.app.ui.backup

import androidx.compose.runtime.MutableState
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.data.SecretType

/** Returns an action that resets the restore state. */
internal fun resetRestoreAction(
    restoreFile: MutableState<ByteArray?>,
    restoreType: MutableState<SecretType?>,
    restoreError: MutableState<String?>,
    restoreParsed: MutableState<ProfileSnapshot.Parsed?>,
): () -> Unit = {
    resetRestore(restoreFile, restoreType, restoreError, restoreParsed)
}

/** Drops the picked file and everything read from it, closing the restore dialogs. */
internal fun resetRestore(
    restoreFile: MutableState<ByteArray?>,
    restoreType: MutableState<SecretType?>,
    restoreError: MutableState<String?>,
    restoreParsed: MutableState<ProfileSnapshot.Parsed?>,
) {
    restoreFile.value = null
    restoreType.value = null
    restoreError.value = null
    restoreParsed.value = null
}
