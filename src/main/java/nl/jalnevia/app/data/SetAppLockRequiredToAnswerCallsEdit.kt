/*
 * A preferences edit that stores the given flag under the app-lock key for answering calls,
 * replacing any earlier value.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_REQUIRED_TO_ANSWER_CALLS

internal class SetAppLockRequiredToAnswerCallsEdit(private val required: Boolean) : suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		preferences[APP_LOCK_REQUIRED_TO_ANSWER_CALLS] = required
	}
}
