/*
 * A preferences edit that turns the app lock on or off and leaves the stored credential fields
 * untouched.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_ENABLED

internal class SetAppLockEnabledEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		preferences[APP_LOCK_ENABLED] = enabled
	}
}
