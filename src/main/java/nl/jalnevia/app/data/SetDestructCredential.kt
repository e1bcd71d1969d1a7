package nl.jalnevia.app.data

import android.util.Base64
import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.DESTRUCT_HASH
import nl.jalnevia.app.data.IdentityRepository.Keys.DESTRUCT_SALT
import nl.jalnevia.app.data.IdentityRepository.Keys.DESTRUCT_TYPE

/** Store the destruct credential: its secret type, its salt, and the encrypted hash. */
internal fun MutablePreferences.setDestructCredential(
    type: SecretType, salt: ByteArray, encryptedHash: ByteArray,
) {
    // Stored by enum name, so renaming a SecretType constant changes the stored value.
    this[DESTRUCT_TYPE] = type.name
    // Salt and hash are each one Base64 string without line breaks.
    this[DESTRUCT_SALT] = Base64.encodeToString(salt, Base64.NO_WRAP)
    this[DESTRUCT_HASH] = Base64.encodeToString(encryptedHash, Base64.NO_WRAP)
}
