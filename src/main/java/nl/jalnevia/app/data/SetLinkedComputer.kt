/*
 * Records which computer is linked and when, writing both values in one preferences edit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetLinkedComputer(
    private val addressName: String,
    private val at: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.LINKED_COMPUTER] = addressName
        // Stored alongside the name so the two keys always change together.
        preferences[Keys.LINKED_COMPUTER_AT] = at
    }
}
