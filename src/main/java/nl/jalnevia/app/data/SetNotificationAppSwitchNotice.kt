/*
 * Sets or clears the app-switch notice label in preferences, depending on whether a label was
 * given.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetNotificationAppSwitchNotice(
    private val appLabel: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // A null label removes the key rather than storing an empty value.
        if (appLabel == null) {
            preferences.remove(Keys.NOTIFICATION_APP_SWITCH_NOTICE)
        } else {
            preferences[Keys.NOTIFICATION_APP_SWITCH_NOTICE] = appLabel
        }
    }
}
