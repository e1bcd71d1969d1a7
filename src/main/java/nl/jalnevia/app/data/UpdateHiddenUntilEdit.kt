/*
 * Stores the hidden-until value exactly as given, without clamping or checking it.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateHiddenUntilEdit(until: Long): suspend (MutablePreferences) -> Unit =
    { it[IdentityRepository.Keys.UPDATE_HIDDEN_UNTIL] = until }
