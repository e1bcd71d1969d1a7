package nl.jalnevia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import nl.jalnevia.app.data.crypto.SecureStorage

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

    /**
     * All key sets hold names as strings, so one key can be tested against several sets.
     * APP_LOCK_CREDENTIAL_HASH is both secret and an app-lock key. ONBOARDING_COMPLETE is a device
     * key but is not kept on wipe, so after a wipe observeOnboardingComplete falls back to false.
     * The update-check settings are kept on wipe without being device keys.
     */
    private companion object {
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

}
