package nl.jalnevia.app.data

import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import nl.jalnevia.app.backup.BackupCrypto
import nl.jalnevia.app.data.crypto.SecureStorage
import org.json.JSONArray
import org.json.JSONObject

internal class IdentityRepository(
    private val dataStore: DataStore<Preferences>,
    private val secureStorage: SecureStorage,
) {

    /** Every preference as a tagged JSON array, for backup. Secure values are decrypted. */
    suspend fun exportSettings(): JSONObject {
        val json = JSONObject()
        dataStore.data.first().asMap().forEach { (key, value) ->
            val name = key.name
            if (name in DEVICE_KEYS) return@forEach // per-device keys stay with the device
            // These tags must match the ones the two import loops read. Float goes out as a
            // double: 0.1f becomes 0.10000000149011612 and converts back to exactly 0.1f.
            val tagged = when (value) {
                is String -> {
                    if (name in SECURE_KEYS) {
                        // The stored value is Base64 ciphertext. It is decrypted and re-encoded,
                        // so the export carries the plaintext bytes.
                        val plain = secureStorage.decrypt(Base64.decode(value, Base64.NO_WRAP))
                        JSONArray().put("s").put(Base64.encodeToString(plain, Base64.NO_WRAP))
                    } else {
                        JSONArray().put("s").put(value)
                    }
                }
                is Boolean -> JSONArray().put("b").put(value)
                is Int -> JSONArray().put("i").put(value)
                is Long -> JSONArray().put("l").put(value)
                is Float -> JSONArray().put("f").put(value.toDouble())
                is Double -> JSONArray().put("d").put(value)
                is Set<*> -> JSONArray().put("set").put(
                    org.json.JSONArray(value.map { it.toString() })
                )
                else -> return@forEach
            }
            json.put(name, tagged)
        }
        return json
    }

    /**
     * Exported settings for a linked computer, without the secure values and the app-lock keys.
     */
    suspend fun exportSettingsForLink(): JSONObject =
        exportSettings().apply {
            // The names are copied to a list first, so removing entries doesn't change the object
            // while its key iterator is live.
            for (key in keys().asSequence().toList()) {
                if (key in SECURE_KEYS || key in APP_LOCK_KEY_NAMES) remove(key)
            }
        }

    /**
     * Applies settings a linked computer sent, limited to the keys of this device's own link
     * export other than the address name, the registration id and the display name.
     *
     * @param json the settings as tagged arrays, as [exportSettings] writes them
     */
    suspend fun applySettingsFromComputer(json: JSONObject) {
        // Keys outside this set are left alone, so the address name, the registration id and
        // the own display name stay as they are.
        val known = exportSettingsForLink().keys().asSequence().toSet() -
            setOf(
                Keys.ADDRESS_NAME.name,
                Keys.REGISTRATION_ID.name,
                Keys.DISPLAY_NAME.name,
            )
        dataStore.edit { prefs ->
            for (name in known) {
                // A key that is missing or JSON null is removed, so settings the computer leaves
                // out are cleared on this device.
                val value = if (json.has(name) && !json.isNull(name)) json.getJSONArray(name) else null
                if (value == null) {
                    // Keys compare by name only, so this string-typed key removes the entry
                    // whatever type it was stored under.
                    prefs.remove(stringPreferencesKey(name))
                    continue
                }
                // A malformed entry throws inside the edit, which then writes nothing at all. An
                // unknown tag leaves that key unchanged.
                when (value.getString(0)) {
                    "s" -> prefs[stringPreferencesKey(name)] = value.getString(1)
                    "b" -> prefs[booleanPreferencesKey(name)] = value.getBoolean(1)
                    "i" -> prefs[intPreferencesKey(name)] = value.getInt(1)
                    "l" -> prefs[longPreferencesKey(name)] = value.getLong(1)
                    "f" -> prefs[floatPreferencesKey(name)] = value.getDouble(1).toFloat()
                    "d" -> prefs[doublePreferencesKey(name)] = value.getDouble(1)
                    "set" -> {
                        val items = value.getJSONArray(1)
                        prefs[stringSetPreferencesKey(name)] =
                            (0 until items.length()).map { items.getString(it) }.toSet()
                    }
                }
            }
        }
    }

    /**
     * Restores settings from a backup. The address name and the identity key pair must be
     * present.
     */
    suspend fun importSettings(json: JSONObject) {
        val keys = json.keys().asSequence().filter { it !in DEVICE_KEYS }.toList()
        // This check runs before the edit, so a backup without an identity leaves the store
        // untouched.
        require(ADDRESS_NAME_KEY in keys && IDENTITY_KEY_PAIR_KEY in keys) {
            "The backup holds no identity"
        }
        dataStore.edit { prefs ->
            for (name in keys) {
                val v = json.getJSONArray(name)
                when (v.getString(0)) {
                    "s" -> {
                        val raw = v.getString(1)
                        // The backup holds the secure value as plain Base64. It is encrypted again
                        // through this device's SecureStorage before it is stored.
                        if (name in SECURE_KEYS) {
                            prefs[stringPreferencesKey(name)] = Base64.encodeToString(
                                secureStorage.encrypt(Base64.decode(raw, Base64.NO_WRAP)),
                                Base64.NO_WRAP,
                            )
                        } else {
                            prefs[stringPreferencesKey(name)] = raw
                        }
                    }
                    "b" -> prefs[booleanPreferencesKey(name)] = v.getBoolean(1)
                    "i" -> prefs[intPreferencesKey(name)] = v.getInt(1)
                    "l" -> prefs[longPreferencesKey(name)] = v.getLong(1)
                    "f" -> prefs[floatPreferencesKey(name)] = v.getDouble(1).toFloat()
                    "d" -> prefs[doublePreferencesKey(name)] = v.getDouble(1)
                    "set" -> {
                        val set = v.getJSONArray(1)
                        prefs[stringSetPreferencesKey(name)] =
                            List(set.length()) { i -> set.getString(i) }.toSet()
                    }
                }
            }
        }
    }

    // --- Automatic backups ---

    fun observeAutoBackup(): Flow<AutoBackupState?> = dataStore.data.map { prefs ->
        val failed = prefs[Keys.AUTO_BACKUP_FAILED]
        if (failed != null) {
            // A later saved time means the failing attempt was followed by a success.
            val saved = prefs[Keys.AUTO_BACKUP_AT]
            // Equal times count as success. With failed = 1000 and saved = 1000, no state is
            // reported.
            if (saved != null && saved >= failed) {
                return@map null
            }
            return@map AutoBackupState(failedAt = failed)
        }
        val savedAt = prefs[Keys.AUTO_BACKUP_AT]
        // A success is shown only while a folder is set. Clearing the folder hides it even though
        // the saved time stays.
        if (savedAt != null && prefs[Keys.AUTO_BACKUP_FOLDER] != null) {
            AutoBackupState(lastSuccessAt = savedAt)
        } else {
            null
        }
    }.distinctUntilChanged()

    /** The stored folder and its key, or null when no auto-backup is set up. */
    suspend fun autoBackupConfig(): Pair<String, BackupCrypto.DerivedKey>? {
        val prefs = dataStore.data.first()
        val folder = prefs[Keys.AUTO_BACKUP_FOLDER] ?: return null
        // A folder stored by setAutoBackupFolder without a key still yields no config.
        val encrypted = prefs[Keys.AUTO_BACKUP_KEY] ?: return null
        val raw = secureStorage.decrypt(Base64.decode(encrypted, Base64.NO_WRAP))
        // This decodes with UTF-8, the same charset the encoded JSON was written with.
        val json = JSONObject(String(raw))
        // valueOf throws IllegalArgumentException for a type name that SecretType lacks.
        return folder to BackupCrypto.DerivedKey(
            type = SecretType.valueOf(json.getString("type")),
            memoryKib = json.getInt("memoryKib"),
            passes = json.getInt("passes"),
            lanes = json.getInt("lanes"),
            salt = Base64.decode(json.getString("salt"), Base64.NO_WRAP),
            key = Base64.decode(json.getString("key"), Base64.NO_WRAP),
        )
    }

    /** Stores the folder and the derived key, the key encrypted through [SecureStorage]. */
    suspend fun setAutoBackupConfig(folder: String, key: BackupCrypto.DerivedKey) {
        val json = JSONObject()
            .put("type", key.type.name)
            .put("memoryKib", key.memoryKib)
            .put("passes", key.passes)
            .put("lanes", key.lanes)
            .put("salt", Base64.encodeToString(key.salt, Base64.NO_WRAP))
            .put("key", Base64.encodeToString(key.key, Base64.NO_WRAP))
        val encrypted = secureStorage.encrypt(json.toString().toByteArray())
        dataStore.edit {
            it[Keys.AUTO_BACKUP_FOLDER] = folder
            it[Keys.AUTO_BACKUP_KEY] = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            // A new configuration replaces whatever error the old folder produced.
            it.remove(Keys.AUTO_BACKUP_FAILED)
        }
    }

    /**
     * A null folder ends auto-backup and removes the key and the failure time. A non-null folder
     * replaces only the folder.
     */
    suspend fun setAutoBackupFolder(folder: String?) {
        dataStore.edit {
            if (folder == null) {
                it.remove(Keys.AUTO_BACKUP_FOLDER)
                it.remove(Keys.AUTO_BACKUP_KEY)
                // The saved time is kept, but observeAutoBackup reports no state without a folder.
                it.remove(Keys.AUTO_BACKUP_FAILED)
            } else {
                // The key and any failure time are kept, unlike in setAutoBackupConfig.
                it[Keys.AUTO_BACKUP_FOLDER] = folder
            }
        }
    }

    companion object {
        private val ADDRESS_NAME_KEY = Keys.ADDRESS_NAME.name
        private val IDENTITY_KEY_PAIR_KEY = Keys.IDENTITY_KEY_PAIR.name

        // Values stored encrypted through SecureStorage; export decrypts them, import encrypts them.
        private val SECURE_KEYS = setOf(Keys.IDENTITY_KEY_PAIR.name, Keys.APP_LOCK_CREDENTIAL_HASH.name)

        // Keys that stay with this device: left out of the export and skipped on import.
        private val DEVICE_KEYS = emptySet<String>()

        // App-lock keys, left out of the export for a linked computer.
        private val APP_LOCK_KEY_NAMES = emptySet<String>()
    }
}
