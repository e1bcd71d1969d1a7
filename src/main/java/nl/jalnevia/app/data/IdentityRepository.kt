package nl.jalnevia.app.data

import android.content.Context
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
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import nl.jalnevia.app.backup.BackupCrypto
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.data.crypto.AppLockCredential
import nl.jalnevia.app.data.crypto.SecureStorage
import nl.jalnevia.app.ui.theme.ThemeMode
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKeyPair

/** Default app lock timeout, in minutes. */
const val DEFAULT_APP_LOCK_TIMEOUT_MINUTES = 5

/** Defaults for the auto-backup schedule: interval in days and number of backups kept. */
const val DEFAULT_AUTO_BACKUP_INTERVAL_DAYS = 1
/**
 * With a one-day interval and seven kept, the retained backups span about the last week, so the
 * oldest is roughly seven days old.
 */
const val DEFAULT_AUTO_BACKUP_KEEP = 7

/** Default cap on file size, in megabytes. */
const val DEFAULT_MAX_FILE_SIZE_MB = 100

/** Default interval between update checks, in days. */
const val DEFAULT_UPDATE_CHECK_INTERVAL_DAYS = 30

/** The single local-identity store. */
private val Context.identityDataStore: DataStore<Preferences> by preferencesDataStore(name = "jalnevia_identity")

/**
 * Identity store. Non-secret preferences live in DataStore; secret material (the identity key pair
 * and the app-lock credential hash) goes through [SecureStorage].
 */
class IdentityRepository(
    context: Context,
) {
    /**
     * Taken from the application context so this long-lived repository never holds on to an
     * Activity or other short-lived Context passed in.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.identityDataStore
    /**
     * Secret values named in SECURE_KEYS are read and written here rather than in dataStore.
     */
    internal val secureStorage = SecureStorage(context.applicationContext)

    /** Whether onboarding has been completed. */
    fun observeOnboardingComplete(): Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[Keys.ONBOARDING_COMPLETE] ?: false }.distinctUntilChanged()

    /**
     * One-way flag: nothing here writes it back to false. edit suspends until the change is
     * persisted, so a caller that resumes can rely on it.
     */
    suspend fun setOnboardingComplete() {
        dataStore.edit { it[Keys.ONBOARDING_COMPLETE] = true }
    }

    /**
     * Whether the battery-optimization prompt has been shown. Written through
     * [setBatteryOptimizationPromptShown].
     */
    fun observeBatteryOptimizationPromptShown(): Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN] ?: false }
            .distinctUntilChanged()

    /**
     * Same one-way pattern as setOnboardingComplete.
     */
    suspend fun setBatteryOptimizationPromptShown() {
        dataStore.edit { it[Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN] = true }
    }

    /** Whether the distributor onboarding has been shown. */
    fun observeDistributorOnboardingShown(): Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[Keys.DISTRIBUTOR_ONBOARDING_SHOWN] ?: false }
            .distinctUntilChanged()

    suspend fun setDistributorOnboardingShown() {
        dataStore.edit { it[Keys.DISTRIBUTOR_ONBOARDING_SHOWN] = true }
    }

    /** Whether a conversation shows a preview line under its title. **On** by default. */
    fun observeShowThreadPreview(): Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[Keys.SHOW_THREAD_PREVIEW] ?: true }.distinctUntilChanged()

    /**
     * The observer treats a missing key as true, so only an explicit false turns previews off.
     */
    suspend fun setShowThreadPreview(show: Boolean) {
        dataStore.edit { it[Keys.SHOW_THREAD_PREVIEW] = show }
    }

    /** Whether the app sends read receipts. **On** by default. */
    fun observeSendReadReceipts(): Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[Keys.SEND_READ_RECEIPTS] ?: true }.distinctUntilChanged()

    /**
     * A missing key reads as true, so receipts are sent until the user turns them off.
     */
    suspend fun setSendReadReceipts(send: Boolean) {
        dataStore.edit { it[Keys.SEND_READ_RECEIPTS] = send }
    }

    /** Show a timestamp in chat threads. **On** by default. */
    fun observeShowThreadTimestamp(): Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[Keys.SHOW_THREAD_TIMESTAMP] ?: true }.distinctUntilChanged()
    suspend fun setShowThreadTimestamp(show: Boolean) {
        dataStore.edit { it[Keys.SHOW_THREAD_TIMESTAMP] = show }
    }

    /** Show pictures in chat threads. **On** by default. */
    fun observeShowThreadPictures(): Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[Keys.SHOW_THREAD_PICTURES] ?: true }.distinctUntilChanged()

    /** The app's colour theme. Dark by default. */
    fun observeThemeMode(): Flow<ThemeMode> =
        dataStore.data.map { prefs -> prefs[Keys.THEME_MODE]?.let(ThemeMode::valueOf) ?: ThemeMode.DARK }.distinctUntilChanged()
    suspend fun setThemeMode(mode: ThemeMode) {
        dataStore.edit { it[Keys.THEME_MODE] = mode.name }
    }

    fun observeNotificationAppSwitchNotice(): Flow<String?> =
        dataStore.data.map { prefs -> prefs[Keys.NOTIFICATION_APP_SWITCH_NOTICE] }

    suspend fun setShowThreadPictures(show: Boolean) {
        dataStore.edit { it[Keys.SHOW_THREAD_PICTURES] = show }
    }

    /** Whether notifications about a contact's profile name change are shown. Defaults to `false`. */
    fun observeShowNameUpdateNotifications(): Flow<Boolean> = dataStore.data.map {
        it[Keys.SHOW_NAME_UPDATE_NOTIFICATIONS] ?: false
    }.distinctUntilChanged()

    suspend fun setShowNameUpdateNotifications(show: Boolean) {
        dataStore.edit { it[Keys.SHOW_NAME_UPDATE_NOTIFICATIONS] = show }
    }

    /** Privacy switch (default off): when on, my own profile picture is not re-shared. */
    fun observeDoNotReshareProfile(): Flow<Boolean> = dataStore.data.map {
        it[Keys.DO_NOT_RESHARE_PROFILE] ?: false
    }.distinctUntilChanged()

    suspend fun setDoNotReshareProfile(doNotReshare: Boolean) {
        dataStore.edit { it[Keys.DO_NOT_RESHARE_PROFILE] = doNotReshare }
    }

    /** Whether my picture is shared in groups. Defaults to off. */
    fun observeSharePictureInGroups(): Flow<Boolean> = dataStore.data.map { it[Keys.SHARE_PICTURE_IN_GROUPS] ?: false }.distinctUntilChanged()

    suspend fun setSharePictureInGroups(share: Boolean) {
        dataStore.edit { it[Keys.SHARE_PICTURE_IN_GROUPS] = share }
    }

    /** The user's own display name, or an empty string if none was set. */
    fun observeDisplayName(): Flow<String> = dataStore.data.map { it[Keys.DISPLAY_NAME].orEmpty() }.distinctUntilChanged()

    suspend fun setDisplayName(displayName: String?) {
        dataStore.edit { it.setDisplayName(displayName) }
    }

    /** The persisted push registration, or null if none is stored. */
    fun observePushRegistration(): Flow<PushRegistration?> =
        PushRegistrationFlow(dataStore.data).distinctUntilChanged()

    /**
     * Passing null clears the whole registration in a single edit, so observers never see a
     * partial one.
     */
    suspend fun setPushRegistration(registration: PushRegistration?) {
        dataStore.edit(SetPushRegistration(registration))
    }

    /** The push registration that was last announced, or null. */
    suspend fun getLastAnnouncedPushRegistration(): String? = dataStore.data.first()[Keys.LAST_ANNOUNCED_PUSH_REGISTRATION]

    /**
     * Null removes the key rather than storing a marker, so getLastAnnouncedPushRegistration then
     * returns null.
     */
    suspend fun setLastAnnouncedPushRegistration(value: String?) {
        dataStore.edit { prefs ->
            if (value == null) {
                prefs.remove(Keys.LAST_ANNOUNCED_PUSH_REGISTRATION)
            } else {
                prefs[Keys.LAST_ANNOUNCED_PUSH_REGISTRATION] = value
            }
        }
    }

    /** Label of the app named in the notification-app switch notice; null removes the notice. */
    suspend fun setNotificationAppSwitchNotice(appLabel: String?) {
        dataStore.edit(SetNotificationAppSwitchNotice(appLabel))
    }

    /** Retry policy for resending. */
    fun observeRetrySettings(): Flow<RetrySettings> =
        RetrySettingsFlow(dataStore.data).distinctUntilChanged()

    /**
     * All four values are written in one edit, so observeRetrySettings never emits a mix of old
     * and new values.
     */
    suspend fun setRetrySettings(settings: RetrySettings) {
        dataStore.edit(SetRetrySettings(settings))
    }

    /** Attachment size cap in MB. */
    fun observeMaxFileSizeMb(): Flow<Int> =
        dataStore.data.map { it[Keys.MAX_FILE_SIZE_MB] ?: DEFAULT_MAX_FILE_SIZE_MB }.distinctUntilChanged()
    /**
     * The edit is one atomic read-modify-write and returns only after the change is persisted, so
     * a read of the data started after this returns sees the new value. The other setters behave
     * the same way.
     */
    suspend fun setMaxFileSizeMb(mb: Int) {
        dataStore.edit(SetMaxFileSizeMb(mb))
    }

    /**
     * The data store emits a fresh snapshot whenever any key changes, so distinctUntilChanged
     * keeps collectors from getting repeats when only some other preference moved. Every observer
     * in this class relies on the same filtering.
     */
    fun observeProfilePicturePath(): Flow<String?> =
        ProfilePicturePathFlow(dataStore.data).distinctUntilChanged()

    suspend fun setProfilePicturePath(path: String?) {
        dataStore.edit(SetProfilePicturePath(path))
    }

    fun observeAppLockEnabled(): Flow<Boolean> =
        ObserveAppLockEnabledFlow(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockEnabled(enabled: Boolean) {
        dataStore.edit(SetAppLockEnabledEdit(enabled))
    }

    fun observeAppLockHasCredential(): Flow<Boolean> =
        ObserveAppLockHasCredentialFlow(dataStore.data).distinctUntilChanged()

    fun observeAppLockCredentialType(): Flow<SecretType?> =
        ObserveAppLockCredentialTypeFlow(dataStore.data).distinctUntilChanged()

    fun observeAppLockBiometricsEnabled(): Flow<Boolean> =
        AppLockBiometricsEnabledFlow(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockBiometricsEnabled(enabled: Boolean) {
        dataStore.edit(SetAppLockBiometricsEnabledEdit(enabled))
    }

    fun observeAppLockTimeoutMinutes(): Flow<Int> =
        AppLockTimeoutMinutesFlow(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockTimeoutMinutes(minutes: Int) {
        dataStore.edit(SetAppLockTimeoutMinutesEdit(minutes))
    }

    fun observeAppLockRequiredToAnswerCalls(): Flow<Boolean> =
        AppLockRequiredToAnswerCallsFlow(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockRequiredToAnswerCalls(required: Boolean) {
        dataStore.edit(SetAppLockRequiredToAnswerCallsEdit(required))
    }

    fun observeAppLockShowCaller(): Flow<Boolean> =
        AppLockShowCallerFlow(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockShowCaller(show: Boolean) {
        dataStore.edit(SetAppLockShowCallerEdit(show))
    }

    fun observeUpdateCheckEnabled(): Flow<Boolean> =
        UpdateCheckEnabledFlow(dataStore.data).distinctUntilChanged()

    suspend fun setUpdateCheckEnabled(enabled: Boolean) {
        dataStore.edit(updateCheckEnabledEdit(enabled))
    }

    fun observeUpdateCheckIntervalDays(): Flow<Int> =
        UpdateCheckIntervalDaysFlow(dataStore.data).distinctUntilChanged()

    suspend fun setUpdateCheckIntervalDays(days: Int) {
        dataStore.edit(updateCheckIntervalDaysEdit(days))
    }

    fun observeUpdateLastCheckAt(): Flow<Long?> =
        UpdateLastCheckAtFlow(dataStore.data).distinctUntilChanged()

    fun observeUpdateAvailableJson(): Flow<String?> =
        UpdateAvailableJsonFlow(dataStore.data).distinctUntilChanged()

    fun observeUpdateHiddenUntil(): Flow<Long> =
        UpdateHiddenUntilFlow(dataStore.data).distinctUntilChanged()
    // --- App update check ---------------------------------------------------

    suspend fun recordUpdateCheck(now: Long, availableJson: String?, hasNewRelease: Boolean) {
        // A new release shows again even while earlier updates are hidden.
        dataStore.edit(RecordUpdateCheckEdit(now, availableJson, hasNewRelease))
    }

    suspend fun setUpdateHiddenUntil(until: Long) {
        dataStore.edit(updateHiddenUntilEdit(until))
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
        dataStore.edit(SetAppLockCredentialEdit(type, salt, encryptedHash))
        return true
    }

    /**
     * Emits the type of the stored destruct credential, or null when none is set.
     */
    fun observeDestructType(): Flow<SecretType?> =
        DestructTypeFlow(dataStore.data, this).distinctUntilChanged()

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
        dataStore.edit { prefs -> prefs.setDestructCredential(type, salt, hash) }
        return true
    }

    suspend fun clearDestructCredential() {
        // All three keys are removed together; with salt or hash gone, verifyDestructCredential
        // returns false.
        dataStore.edit { prefs -> clearDestructCredential(prefs) }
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

    fun observeAutoBackup(): Flow<AutoBackupState> = AutoBackupStateFlow(dataStore.data).distinctUntilChanged()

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
        // A new configuration switches the feature on and replaces whatever error the old folder
        // produced.
        dataStore.edit { it.setAutoBackupConfig(folder, encrypted) }
    }

    /** Replaces only the folder (the key is kept) and clears any recorded problem. */
    suspend fun setAutoBackupFolder(folder: String) {
        dataStore.edit { it.setAutoBackupFolder(folder) }
    }

    // ---- Auto-backup: when it last ran, plus the user's settings for it.

    /** Turn auto-backup off and forget its folder, key, last run and problem. */
    suspend fun clearAutoBackup() {
        dataStore.edit { prefs -> clearAutoBackup(prefs) }
    }

    /** Change the target interval. */
    suspend fun setAutoBackupIntervalDays(days: Int) {
        dataStore.edit { prefs -> prefs.setAutoBackupIntervalDays(days) }
    }

    /** Change how many automatic copies are kept. */
    suspend fun setAutoBackupKeep(count: Int) {
        dataStore.edit { prefs -> prefs.setAutoBackupKeep(count) }
    }

    /** An automatic copy was written at [at]; clears any failure. */
    suspend fun recordAutoBackup(at: Long) {
        dataStore.edit { prefs ->
            prefs[Keys.AUTO_BACKUP_LAST_AT] = at
            // Dropped in the same edit, so no reader sees a new timestamp with a stale problem.
            prefs.remove(Keys.AUTO_BACKUP_PROBLEM)
        }
    }

    /** Surface (or clear, with null) why the automatic copy couldn't run. */
    suspend fun setAutoBackupProblem(problem: String?) {
        dataStore.edit { prefs ->
            if (problem == null) prefs.remove(Keys.AUTO_BACKUP_PROBLEM) else prefs[Keys.AUTO_BACKUP_PROBLEM] = problem
        }
    }

    /**
     * Returns the stored id with its restore time (0 if never restored), or creates and saves a
     * random id, reported with 0.
     */
    suspend fun installIdentity(): Pair<String, Long> {
        val prefs = dataStore.data.first()
        val existing = prefs[Keys.INSTALL_ID]
        if (existing != null) return existing to (prefs[Keys.INSTALL_RESTORED_AT] ?: 0L)
        val fresh = UUID.randomUUID().toString()
        dataStore.edit { it[Keys.INSTALL_ID] = fresh }
        return fresh to 0L
    }

    /** Starts over as a fresh install with a new id, restored at [now]. */
    suspend fun startNewInstall(now: Long) {
        // Only the install id, restore time and superseded mark change, so settings restored just
        // before stay.
        dataStore.edit(startNewInstallEdit(now))
    }

    // ---- Backup supersession.

    /** When this install was marked superseded, or null if it never was. */
    fun observeSupersededAt(): Flow<Long?> =
        SupersededAtFlow(dataStore.data).distinctUntilChanged()

    suspend fun setSuperseded(at: Long) {
        dataStore.edit(supersededEdit(at))
    }

    // ---- Linked computer: the desktop device, by the name it registered with.

    /** The addressability name and the unix-epoch-ms it was linked, or null when none is linked. */
    fun observeLinkedComputer(): Flow<Pair<String, Long>?> =
        LinkedComputerFlow(dataStore.data).distinctUntilChanged()

    suspend fun setLinkedComputer(addressName: String, at: Long) {
        // Both keys change in one edit, so observers never see a name without its timestamp.
        dataStore.edit(SetLinkedComputer(addressName, at))
    }

    suspend fun clearLinkedComputer() {
        // The synced mark goes too, so linking the same computer again sends a full snapshot.
        dataStore.edit { clearLinkedComputer(it) }
    }

    /** Fires whenever anything changes. */
    fun observeAnyChange(): Flow<Unit> = AnyChangeFlow(dataStore.data)

    /** Remembers a computer that was unlinked, stamped with the current time. */
    suspend fun addUnlinkedComputer(addressName: String) {
        // The timestamp is taken before the edit, so it can be slightly earlier than the write.
        val now = System.currentTimeMillis()
        dataStore.edit {
            // Entries are "name|epoch-ms", so unlinking the same name again at a different time
            // adds a separate entry.
            it[Keys.UNLINKED_COMPUTERS] = (it[Keys.UNLINKED_COMPUTERS] ?: emptySet()) + "$addressName|$now"
        }
    }
    /** True iff [addressName] is in the unlinked computers set. Entries are stored as
     *  `addressName|…`; only the part before the first '|' is compared. */
    suspend fun isUnlinkedComputer(addressName: String): Boolean =
        dataStore.data.first()[Keys.UNLINKED_COMPUTERS]
            ?.any { it.substringBefore('|') == addressName } == true

    /** True iff the stored synced marker equals [addressName]. */
    suspend fun isLinkedComputerSynced(addressName: String): Boolean =
        dataStore.data.first()[Keys.LINKED_COMPUTER_SYNCED] == addressName

    /** Allocate the next link sequence number. */
    suspend fun nextLinkSeq(): Long {
        val seq = kotlin.jvm.internal.Ref.LongRef()
        // Read and increment happen in one edit transaction, so concurrent callers never get the
        // same number. The value after the increment is returned, so the first call returns 1
        // (0 is the snapshot's sequence number).
        dataStore.edit(NextLinkSeqEdit(seq))
        return seq.element
    }

    /** Record [addressName] as the synced linked computer. */
    suspend fun setLinkedComputerSynced(addressName: String) {
        dataStore.edit { it[Keys.LINKED_COMPUTER_SYNCED] = addressName }
    }

    /** Forget THIS profile: every key except those in KEEP_ON_WIPE goes, the identity included.
     *  The [IdentityManager] must be swapped/forgotten by the caller. */
    suspend fun wipeProfile() {
        dataStore.edit { p -> wipeProfileEdit(p) }
    }

    /** Pick this phone's addressName out of the JSON (second element of its array). */
    fun addressNameIn(json: JSONObject): String? = json.optJSONArray(ADDRESS_NAME_KEY)?.optString(1)

    /** Load the stored identity, or create + persist a fresh one. */
    suspend fun loadOrCreate(): IdentityManager {
        val prefs = dataStore.data.first()
        val address = prefs[Keys.ADDRESS_NAME]
        val regId = prefs[Keys.REGISTRATION_ID]
        val wrappedKey = prefs[Keys.IDENTITY_KEY_PAIR]
        // All three values must be present to restore. If any is missing, a new identity is
        // created and overwrites whatever remains.
        if (address != null && regId != null && wrappedKey != null) {
            // This uses NO_WRAP Base64 to match the encoding in save().
            val raw = secureStorage.decrypt(Base64.decode(wrappedKey, Base64.NO_WRAP))
            return IdentityManager.restore(address, IdentityKeyPair(raw), regId)
        }
        val fresh = IdentityManager.createNew()
        save(fresh)
        return fresh
    }

    private suspend fun save(identity: IdentityManager) {
        val raw = identity.store.getIdentityKeyPair().serialize()
        val wrapped = secureStorage.encrypt(raw)
        // All three identity fields are written in one edit. A reader therefore sees either all of
        // them or none, and never a partial identity.
        dataStore.edit(SaveIdentityEdit(identity, wrapped))
    }

    data class AutoBackupState(
        val on: Boolean,
        val configured: Boolean,
        val folder: String?,
        val intervalDays: Int,
        val keep: Int,
        val lastAt: Long?,
        val problem: String?,
    )


    /**
     * All key sets hold names as strings, so one key can be tested against several sets.
     * APP_LOCK_CREDENTIAL_HASH is both secret and an app-lock key. ONBOARDING_COMPLETE is a device
     * key but is not kept on wipe, so after a wipe observeOnboardingComplete falls back to false.
     * The update-check settings are kept on wipe without being device keys.
     */
    internal companion object {
        @Deprecated("")
        const val UNLINKED_KEEP_MS = 31_536_000_000L

        val ADDRESS_NAME_KEY: String = Keys.ADDRESS_NAME.name

        // This name is also in SECURE_KEYS, so its value belongs in secureStorage, not in
        // dataStore.
        val IDENTITY_KEY_PAIR_KEY: String = Keys.IDENTITY_KEY_PAIR.name

        /** Names of the keys whose values are secret. */
        val SECURE_KEYS: Set<String> = setOf(
            Keys.IDENTITY_KEY_PAIR.name,
            Keys.APP_LOCK_CREDENTIAL_HASH.name,
        )

        /** Names of all app-lock keys. */
        val APP_LOCK_KEY_NAMES: Set<String> = setOf<Preferences.Key<*>>(
            Keys.APP_LOCK_ENABLED,
            Keys.APP_LOCK_CREDENTIAL_TYPE,
            Keys.APP_LOCK_CREDENTIAL_SALT,
            Keys.APP_LOCK_CREDENTIAL_HASH,
            Keys.APP_LOCK_BIOMETRICS_ENABLED,
            Keys.APP_LOCK_TIMEOUT_MINUTES,
            Keys.APP_LOCK_REQUIRED_TO_ANSWER_CALLS,
            Keys.APP_LOCK_SHOW_CALLER,
        ).map { it.name }.toSet()

        /** Names of the keys that belong to this device. */
        val DEVICE_KEYS: Set<String> = setOf<Preferences.Key<*>>(
            Keys.PUSH_ENDPOINT,
            Keys.PUSH_PUBKEY,
            Keys.PUSH_AUTH,
            Keys.LAST_ANNOUNCED_PUSH_REGISTRATION,
            Keys.NOTIFICATION_APP_SWITCH_NOTICE,
            Keys.NTFY_QUOTA_BLOCKED_UNTIL,
            Keys.ONBOARDING_COMPLETE,
            Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN,
            Keys.DISTRIBUTOR_ONBOARDING_SHOWN,
            Keys.UPDATE_LAST_CHECK_AT,
            Keys.UPDATE_AVAILABLE_JSON,
            Keys.UPDATE_HIDDEN_UNTIL,
            Keys.PROFILE_PICTURE_PATH,
            Keys.INSTALL_ID,
            Keys.INSTALL_RESTORED_AT,
            Keys.SUPERSEDED_AT,
            Keys.AUTO_BACKUP_FOLDER,
            Keys.AUTO_BACKUP_KEY,
            Keys.AUTO_BACKUP_LAST_AT,
            Keys.AUTO_BACKUP_PROBLEM,
            Keys.LINKED_COMPUTER,
            Keys.LINKED_COMPUTER_AT,
            Keys.LINKED_COMPUTER_SYNCED,
            Keys.LINK_SEQ,
            Keys.UNLINKED_COMPUTERS,
            Keys.DESTRUCT_TYPE,
            Keys.DESTRUCT_SALT,
            Keys.DESTRUCT_HASH,
        ).map { it.name }.toSet()

        /** Names of the keys that are kept when the data is wiped. */
        val KEEP_ON_WIPE: Set<String> = setOf<Preferences.Key<*>>(
            Keys.PUSH_ENDPOINT,
            Keys.PUSH_PUBKEY,
            Keys.PUSH_AUTH,
            Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN,
            Keys.DISTRIBUTOR_ONBOARDING_SHOWN,
            Keys.UPDATE_CHECK_ENABLED,
            Keys.UPDATE_CHECK_INTERVAL_DAYS,
            Keys.UPDATE_LAST_CHECK_AT,
            Keys.UPDATE_AVAILABLE_JSON,
            Keys.UPDATE_HIDDEN_UNTIL,
        ).map { it.name }.toSet()
    }

    /**
     * These strings are the names already on disk: renaming one leaves the old value unread, and
     * giving a name a second key type makes reading it fail with a cast error.
     */
    internal object Keys {
        val ADDRESS_NAME = stringPreferencesKey("address_name")
        val REGISTRATION_ID = intPreferencesKey("registration_id")
        // The long-term identity key pair, stored encrypted.
        val IDENTITY_KEY_PAIR = stringPreferencesKey("identity_key_pair_encrypted")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
        val PUSH_ENDPOINT = stringPreferencesKey("push_endpoint")
        val PUSH_PUBKEY = stringPreferencesKey("push_pubkey")
        val PUSH_AUTH = stringPreferencesKey("push_auth")
        val LAST_ANNOUNCED_PUSH_REGISTRATION = stringPreferencesKey("last_announced_push_registration")
        val NOTIFICATION_APP_SWITCH_NOTICE = stringPreferencesKey("notification_app_switch_notice")
        /**
         * Value and unit are separate entries and are read as a pair, so write both together.
         */
        val RETRY_PERIOD_VALUE = intPreferencesKey("retry_period_value")
        val RETRY_PERIOD_UNIT = stringPreferencesKey("retry_period_unit")
        /**
         * Same value-and-unit split as the retry period above.
         */
        val RETRY_INTERVAL_VALUE = intPreferencesKey("retry_interval_value")
        val RETRY_INTERVAL_UNIT = stringPreferencesKey("retry_interval_unit")
        val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
        val SHOW_THREAD_PREVIEW = booleanPreferencesKey("show_thread_preview")
        val SEND_READ_RECEIPTS = booleanPreferencesKey("send_read_receipts")
        val SHOW_THREAD_TIMESTAMP = booleanPreferencesKey("show_thread_timestamp")
        val SHOW_THREAD_PICTURES = booleanPreferencesKey("show_thread_pictures")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val SHOW_NAME_UPDATE_NOTIFICATIONS = booleanPreferencesKey("show_name_update_notifications")
        val MAX_FILE_SIZE_MB = intPreferencesKey("max_file_size_mb")
        val PROFILE_PICTURE_PATH = stringPreferencesKey("profile_picture_path")
        val APP_LOCK_ENABLED = booleanPreferencesKey("app_lock_enabled")
        val APP_LOCK_CREDENTIAL_TYPE = stringPreferencesKey("app_lock_credential_type")
        /**
         * The salt pairs with the hash below; replacing one without the other leaves them
         * mismatched.
         */
        val APP_LOCK_CREDENTIAL_SALT = stringPreferencesKey("app_lock_credential_salt")
        // The app-lock credential hash, stored encrypted.
        val APP_LOCK_CREDENTIAL_HASH = stringPreferencesKey("app_lock_credential_hash_encrypted")
        val APP_LOCK_BIOMETRICS_ENABLED = booleanPreferencesKey("app_lock_biometrics_enabled")
        val APP_LOCK_TIMEOUT_MINUTES = intPreferencesKey("app_lock_timeout_minutes")
        val APP_LOCK_REQUIRED_TO_ANSWER_CALLS = booleanPreferencesKey("app_lock_required_to_answer_calls")
        val APP_LOCK_SHOW_CALLER = booleanPreferencesKey("app_lock_show_caller")
        // Update check state.
        val UPDATE_CHECK_ENABLED = booleanPreferencesKey("update_check_enabled")
        val UPDATE_CHECK_INTERVAL_DAYS = intPreferencesKey("update_check_interval_days")
        val UPDATE_LAST_CHECK_AT = longPreferencesKey("update_last_check_at")
        val UPDATE_AVAILABLE_JSON = stringPreferencesKey("update_available_json")
        val UPDATE_HIDDEN_UNTIL = longPreferencesKey("update_hidden_until")
        // Time until which ntfy publishing is blocked by its quota.
        val NTFY_QUOTA_BLOCKED_UNTIL = longPreferencesKey("ntfy_quota_blocked_until")
        // First-run prompts that have already been shown.
        val BATTERY_OPTIMIZATION_PROMPT_SHOWN = booleanPreferencesKey("battery_optimization_prompt_shown")
        val DISTRIBUTOR_ONBOARDING_SHOWN = booleanPreferencesKey("distributor_onboarding_shown")
        // Profile sharing toggles.
        val DO_NOT_RESHARE_PROFILE = booleanPreferencesKey("do_not_reshare_profile")
        val SHARE_PICTURE_IN_GROUPS = booleanPreferencesKey("share_picture_in_groups")
        val INSTALL_ID = stringPreferencesKey("install_id")
        val INSTALL_RESTORED_AT = longPreferencesKey("install_restored_at")
        val SUPERSEDED_AT = longPreferencesKey("superseded_at")
        // Auto-backup settings; the backup key is stored encrypted.
        val AUTO_BACKUP_ON = booleanPreferencesKey("auto_backup_on")
        val AUTO_BACKUP_INTERVAL_DAYS = intPreferencesKey("auto_backup_interval_days")
        val AUTO_BACKUP_KEEP = intPreferencesKey("auto_backup_keep")
        val AUTO_BACKUP_FOLDER = stringPreferencesKey("auto_backup_folder")
        val AUTO_BACKUP_KEY = stringPreferencesKey("auto_backup_key_encrypted")
        val AUTO_BACKUP_LAST_AT = longPreferencesKey("auto_backup_last_at")
        val AUTO_BACKUP_PROBLEM = stringPreferencesKey("auto_backup_problem")
        // Linked desktop computer state.
        val LINKED_COMPUTER = stringPreferencesKey("linked_computer")
        val LINKED_COMPUTER_AT = longPreferencesKey("linked_computer_at")
        val LINKED_COMPUTER_SYNCED = stringPreferencesKey("linked_computer_synced")
        /**
         * A string set, so adding a name that is already present leaves it unchanged.
         */
        val UNLINKED_COMPUTERS = androidx.datastore.preferences.core.stringSetPreferencesKey("unlinked_computers")
        // Destruct credential: type, salt and encrypted hash.
        val DESTRUCT_TYPE = stringPreferencesKey("destruct_type")
        val DESTRUCT_SALT = stringPreferencesKey("destruct_salt")
        val DESTRUCT_HASH = stringPreferencesKey("destruct_hash_encrypted")
        val LINK_SEQ = longPreferencesKey("link_seq")
    }
}
