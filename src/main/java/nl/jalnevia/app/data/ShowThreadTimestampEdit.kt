/*
 * Returns a suspend edit block that writes the flag to SHOW_THREAD_TIMESTAMP.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun showThreadTimestampEdit(show: Boolean): suspend (MutablePreferences) -> Unit =
    { it[IdentityRepository.Keys.SHOW_THREAD_TIMESTAMP] = show }
