package nl.jalnevia.app.data

import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import nl.jalnevia.app.data.crypto.AppLockCredential
import nl.jalnevia.app.data.crypto.SecureStorage

class IdentityRepository(
    private val dataStore: DataStore<Preferences>,
    private val secureStorage: SecureStorage,
) {
    // --- App update check ---------------------------------------------------

    suspend fun recordUpdateCheck(at: Long, availableJson: String?, showAgain: Boolean) {
        dataStore.edit { prefs ->
            prefs[Keys.UPDATE_LAST_CHECKED_AT] = at
            // A null payload removes the earlier JSON so stale update details are not kept.
            if (availableJson == null) {
                prefs.remove(Keys.UPDATE_AVAILABLE_JSON)
            } else {
                prefs[Keys.UPDATE_AVAILABLE_JSON] = availableJson
            }
            prefs[Keys.UPDATE_SHOW_AGAIN] = showAgain
        }
    }

    suspend fun setUpdateHiddenUntil(until: Long) {
        dataStore.edit { prefs -> prefs[Keys.UPDATE_HIDDEN_UNTIL] = until }
    }

    /**
     * Stores a new app-lock credential as a salted, encrypted hash.
     * Rejects a secret that already matches the destruct credential.
     */
    suspend fun setAppLockCredential(type: SecretType, secret: String): Boolean {
        // The app-lock and destruct secrets must differ, so a secret that already opens the
        // destruct credential is refused and nothing is written. This check reads a separate
        // snapshot before the edit below.
        if (verifyDestructCredential(secret)) return false
        val salt = AppLockCredential.generateSalt()
        val hash = AppLockCredential.hash(secret, salt)
        // The hash is stored only in encrypted form; verifyAppLockCredential decrypts it before
        // comparing.
        val encryptedHash = secureStorage.encrypt(hash)
        // Type, salt and hash are written in one edit so they are never stored from different
        // credentials.
        dataStore.edit { prefs ->
            prefs[Keys.APP_LOCK_CREDENTIAL_TYPE] = type.code
            // NO_WRAP keeps each value on one line and must match the flag used when decoding.
            prefs[Keys.APP_LOCK_CREDENTIAL_SALT] = Base64.encodeToString(salt, Base64.NO_WRAP)
            prefs[Keys.APP_LOCK_CREDENTIAL_HASH] = Base64.encodeToString(encryptedHash, Base64.NO_WRAP)
        }
        return true
    }

    /**
     * Emits the type of the stored destruct credential, or null when none is set.
     */
    fun observeDestructType(): Flow<SecretType?> =
        dataStore.data.map { prefs ->
            prefs[Keys.DESTRUCT_PIN_TYPE]?.let { SecretType.fromCode(it) }
        }.distinctUntilChanged()

    /**
     * Rejects a secret that already matches the app-lock credential.
     */
    suspend fun setDestructCredential(type: SecretType, secret: String): Boolean {
        // The destruct secret must differ from the app-lock secret; a match returns false before
        // any key is written.
        if (verifyAppLockCredential(secret)) return false
        val salt = AppLockCredential.generateSalt()
        val hash = secureStorage.encrypt(
            AppLockCredential.hash(secret, salt),
        )
        dataStore.edit { prefs ->
            prefs[Keys.DESTRUCT_PIN_TYPE] = type.code
            prefs[Keys.DESTRUCT_SALT] = Base64.encodeToString(salt, Base64.NO_WRAP)
            prefs[Keys.DESTRUCT_HASH] = Base64.encodeToString(hash, Base64.NO_WRAP)
        }
        return true
    }

    suspend fun clearDestructCredential() {
        // All three keys are removed together; with salt or hash gone, verifyDestructCredential
        // returns false.
        dataStore.edit { prefs ->
            prefs.remove(Keys.DESTRUCT_PIN_TYPE)
            prefs.remove(Keys.DESTRUCT_SALT)
            prefs.remove(Keys.DESTRUCT_HASH)
        }
    }

    /** Returns true if the secret matches the stored destruct credential. */
    suspend fun verifyDestructCredential(secret: String): Boolean {
        val prefs = dataStore.data.first()
        // A missing salt or hash means no destruct credential is set, so nothing matches and the
        // app-lock setter may proceed.
        val saltB64 = prefs[Keys.DESTRUCT_SALT] ?: return false
        val hashB64 = prefs[Keys.DESTRUCT_HASH] ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val storedHash = Base64.decode(hashB64, Base64.NO_WRAP)
        return AppLockCredential.matches(
            secret,
            salt,
            secureStorage.decrypt(storedHash),
        )
    }

    /** Returns true if the secret matches the stored app-lock credential. */
    suspend fun verifyAppLockCredential(secret: String): Boolean {
        val prefs = dataStore.data.first()
        val saltB64 = prefs[Keys.APP_LOCK_CREDENTIAL_SALT] ?: return false
        val hashB64 = prefs[Keys.APP_LOCK_CREDENTIAL_HASH] ?: return false
        return AppLockCredential.matches(
            secret,
            Base64.decode(saltB64, Base64.NO_WRAP),
            secureStorage.decrypt(Base64.decode(hashB64, Base64.NO_WRAP)),
        )
    }

    /**
     * Epoch millis until which the ntfy quota block lasts, or null when there
     * is no active block. A stored value in the past reads as null.
     */
    fun observeNtfyQuotaBlockedUntil(): Flow<Long?> =
        dataStore.data.map { prefs ->
            prefs[Keys.NTFY_QUOTA_BLOCKED_UNTIL]?.takeIf { it > System.currentTimeMillis() }
        }.distinctUntilChanged()

    suspend fun setNtfyQuotaBlockedUntil(epochMillis: Long?) {
        dataStore.edit { prefs ->
            if (epochMillis == null) {
                prefs.remove(Keys.NTFY_QUOTA_BLOCKED_UNTIL)
            } else {
                prefs[Keys.NTFY_QUOTA_BLOCKED_UNTIL] = epochMillis
            }
        }
    }
}
