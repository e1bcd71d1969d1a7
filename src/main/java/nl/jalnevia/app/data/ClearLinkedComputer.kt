/*
 * Removes the linked computer entry together with its link time and synced flag; keys already
 * absent are skipped.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearLinkedComputer(prefs: MutablePreferences) {
    prefs.remove(IdentityRepository.Keys.LINKED_COMPUTER)
    prefs.remove(IdentityRepository.Keys.LINKED_COMPUTER_AT)
    prefs.remove(IdentityRepository.Keys.LINKED_COMPUTER_SYNCED)
}
