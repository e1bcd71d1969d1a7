/*
 * Saves an app-lock credential in one preferences edit: the secret type by its enum name, the salt
 * and hash bytes as Base64 text, and the app-lock flag set on.
 */
package nl.jalnevia.app.data

import android.util.Base64
import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_CREDENTIAL_HASH
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_CREDENTIAL_SALT
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_CREDENTIAL_TYPE
import nl.jalnevia.app.data.IdentityRepository.Keys.APP_LOCK_ENABLED

internal class SetAppLockCredentialEdit(
	private val type: SecretType,
	private val salt: ByteArray,
	private val encryptedHash: ByteArray,
) : suspend (MutablePreferences) -> Unit {
	override suspend operator fun invoke(preferences: MutablePreferences) {
		// The enum name is stored, so renaming a SecretType constant changes the text written
		// here.
		preferences[APP_LOCK_CREDENTIAL_TYPE] = type.name
		preferences[APP_LOCK_CREDENTIAL_SALT] = Base64.encodeToString(salt, Base64.NO_WRAP)
		preferences[APP_LOCK_CREDENTIAL_HASH] = Base64.encodeToString(encryptedHash, Base64.NO_WRAP)
		// App lock is turned on in the same edit that writes the credential fields.
		preferences[APP_LOCK_ENABLED] = true
	}
}
