/*
 * Returns a suspend edit block that writes the flag to SHOW_NAME_UPDATE_NOTIFICATIONS.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun showNameUpdateNotificationsEdit(show: Boolean): suspend (MutablePreferences) -> Unit =
    { it[IdentityRepository.Keys.SHOW_NAME_UPDATE_NOTIFICATIONS] = show }
