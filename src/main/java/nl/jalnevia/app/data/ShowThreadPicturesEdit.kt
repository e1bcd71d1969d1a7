/*
 * Returns a suspend edit block that writes the flag to SHOW_THREAD_PICTURES.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun showThreadPicturesEdit(show: Boolean): suspend (MutablePreferences) -> Unit =
    { it[IdentityRepository.Keys.SHOW_THREAD_PICTURES] = show }
