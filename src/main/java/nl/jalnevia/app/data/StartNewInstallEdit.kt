package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID

/**
 * Each run draws a new random id, so applying this block twice leaves two different ids.
 */
internal fun startNewInstallEdit(now: Long): suspend (MutablePreferences) -> Unit = {
    // A fresh install id and restore time; any superseded mark is cleared.
    it[IdentityRepository.Keys.INSTALL_ID] = UUID.randomUUID().toString()
    it[IdentityRepository.Keys.INSTALL_RESTORED_AT] = now
    it.remove(IdentityRepository.Keys.SUPERSEDED_AT)
}
