/*
 * Stores whether read receipts should be sent, overwriting the previous flag in one preferences
 * edit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetSendReadReceipts(
    private val send: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.SEND_READ_RECEIPTS] = send
    }
}
