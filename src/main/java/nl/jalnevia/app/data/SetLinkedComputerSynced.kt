/*
 * Stores the address name of the linked computer that has been synced, overwriting any earlier
 * value in one preferences edit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetLinkedComputerSynced(
    private val addressName: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.LINKED_COMPUTER_SYNCED] = addressName
    }
}
