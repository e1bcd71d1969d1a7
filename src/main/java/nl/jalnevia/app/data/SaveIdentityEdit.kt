/*
 * Saves an identity to preferences: the address name and local registration id are read from the
 * IdentityManager, and the given byte array is stored as Base64 text.
 */
package nl.jalnevia.app.data

import android.util.Base64
import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.data.IdentityRepository.Keys.ADDRESS_NAME
import nl.jalnevia.app.data.IdentityRepository.Keys.IDENTITY_KEY_PAIR
import nl.jalnevia.app.data.IdentityRepository.Keys.REGISTRATION_ID

internal class SaveIdentityEdit(private val identity: IdentityManager, private val encrypted: ByteArray) :
	suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		preferences[ADDRESS_NAME] = identity.addressName
		preferences[REGISTRATION_ID] = identity.store.localRegistrationId
		// NO_WRAP leaves out line breaks, so the whole array is kept as a single Base64 string.
		preferences[IDENTITY_KEY_PAIR] = Base64.encodeToString(encrypted, Base64.NO_WRAP)
	}
}
