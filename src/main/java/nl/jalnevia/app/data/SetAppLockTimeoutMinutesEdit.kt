/*
 * Stores the app-lock timeout, in minutes, as a preferences edit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_TIMEOUT_MINUTES

internal class SetAppLockTimeoutMinutesEdit(private val minutes: Int) : suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		// Negative input is raised to zero, so -5 is stored as 0, while 0 and positive values are
		// stored unchanged.
		preferences[APP_LOCK_TIMEOUT_MINUTES] = minutes.coerceAtLeast(0)
	}
}
