/*
 * Preferences edit that stores the given install id and resets the restore timestamp to 0 in the
 * same edit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class InstallIdentityEdit(private val id: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[IdentityRepository.Keys.INSTALL_ID] = this.id
        preferences[IdentityRepository.Keys.INSTALL_RESTORED_AT] = 0L
    }
}
