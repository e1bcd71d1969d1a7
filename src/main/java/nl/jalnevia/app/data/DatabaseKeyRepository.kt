/*
 * Supplies the database passphrase, generating 32 random bytes on the first call and decrypting
 * the stored copy afterwards. The bytes are encrypted by SecureStorage and kept Base64-encoded
 * under one key in a dedicated DataStore.
 */
package nl.jalnevia.app.data

import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.SecureRandom
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.data.crypto.SecureStorage

/**
 * Holds the per-install database passphrase, encrypted via SecureStorage,
 * in its own DataStore file.
 */
class DatabaseKeyRepository(context: Context) {
    private val dataStore: DataStore<Preferences> = context.applicationContext.databaseKeyDataStore
    private val secureStorage = SecureStorage(context.applicationContext)

    private object Keys {
        val PASSPHRASE = stringPreferencesKey("passphrase_encrypted")
    }

    suspend fun loadOrCreate(): ByteArray {
        val prefs = dataStore.data.first()
        val encoded = prefs[Keys.PASSPHRASE]
        // Any exception from Base64.decode or decrypt reaches the caller, since nothing here
        // catches it.
        if (encoded != null) {
            val encrypted = Base64.decode(encoded, Base64.NO_WRAP)
            return secureStorage.decrypt(encrypted)
        }
        val newPassphrase = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val encrypted = secureStorage.encrypt(newPassphrase)
        // The plaintext is returned only after the encrypted copy is persisted, so the next launch
        // decrypts the same key.
        dataStore.edit { it[Keys.PASSPHRASE] = Base64.encodeToString(encrypted, Base64.NO_WRAP) }
        return newPassphrase
    }
}
