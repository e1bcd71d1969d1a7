/*
 * Records the result of an update check in one preferences edit: it always writes the check time,
 * stores or deletes the update payload, and may clear the hide-until entry.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.UPDATE_AVAILABLE_JSON
import nl.jalnevia.app.data.IdentityRepository.Keys.UPDATE_HIDDEN_UNTIL
import nl.jalnevia.app.data.IdentityRepository.Keys.UPDATE_LAST_CHECK_AT

internal class RecordUpdateCheckEdit(
	private val at: Long,
	private val availableJson: String?,
	private val showAgain: Boolean,
) : suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		preferences[UPDATE_LAST_CHECK_AT] = at
		// A null payload deletes any earlier stored payload, so an older result does not outlive a
		// check that found nothing.
		if (availableJson == null) preferences.remove(UPDATE_AVAILABLE_JSON)
		else preferences[UPDATE_AVAILABLE_JSON] = availableJson
		// When showAgain is false, any existing hide-until value is kept.
		if (showAgain) preferences.remove(UPDATE_HIDDEN_UNTIL)
	}
}
