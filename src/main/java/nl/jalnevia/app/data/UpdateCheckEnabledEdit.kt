/*
 * Returns a suspend edit block that writes the flag to UPDATE_CHECK_ENABLED.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateCheckEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { it[IdentityRepository.Keys.UPDATE_CHECK_ENABLED] = enabled }
