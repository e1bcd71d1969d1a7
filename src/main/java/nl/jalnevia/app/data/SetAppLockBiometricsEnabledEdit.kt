/*
 * A preferences edit that stores the given flag as the app-lock biometrics setting, replacing any
 * earlier value.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_BIOMETRICS_ENABLED

internal class SetAppLockBiometricsEnabledEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		preferences[APP_LOCK_BIOMETRICS_ENABLED] = enabled
	}
}
