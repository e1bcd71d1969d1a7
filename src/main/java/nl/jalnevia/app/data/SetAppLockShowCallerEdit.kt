/*
 * A preferences edit that stores the given flag under the app-lock show-caller key, replacing any
 * earlier value.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_SHOW_CALLER

internal class SetAppLockShowCallerEdit(private val show: Boolean) : suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		preferences[APP_LOCK_SHOW_CALLER] = show
	}
}
