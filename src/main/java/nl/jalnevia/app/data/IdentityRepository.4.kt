package nl.jalnevia.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import nl.jalnevia.app.crypto.PushRegistration

/**
 * Every observe flow maps the same preferences and uses distinctUntilChanged, so edits to
 * unrelated keys do not re-emit an unchanged value.
 */
class IdentityRepository(
    private val dataStore: DataStore<Preferences>,
) {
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

    suspend fun setDisplayName(displayName: String) {
        dataStore.edit { it[Keys.DISPLAY_NAME] = displayName }
    }

    /** The persisted push registration, or null if none is stored. */
    fun observePushRegistration(): Flow<PushRegistration?> =
        dataStore.data.map { prefs ->
            val relay = prefs[Keys.PUSH_RELAY]
            val token = prefs[Keys.PUSH_TOKEN]
            // A registration exists only when both relay and token are stored; the push value is
            // optional and may be null inside it.
            if (relay != null && token != null) {
                // A missing push value stays null here; it is not replaced by a default.
                PushRegistration(relay, token, prefs[Keys.PUSH_VALUE])
            } else {
                null
            }
        }.distinctUntilChanged()

    /**
     * Passing null clears the whole registration in a single edit, so observers never see a
     * partial one.
     */
    suspend fun setPushRegistration(registration: PushRegistration?) {
        dataStore.edit { prefs ->
            if (registration == null) {
                prefs.remove(Keys.PUSH_RELAY)
                prefs.remove(Keys.PUSH_TOKEN)
                prefs.remove(Keys.PUSH_VALUE)
                // Drop too so a later (re)registration is guaranteed to read as "changed".
                prefs.remove(Keys.LAST_ANNOUNCED_PUSH_REGISTRATION)
            } else {
                prefs[Keys.PUSH_RELAY] = registration.relay
                prefs[Keys.PUSH_TOKEN] = registration.token
                // Removed when absent so that a push value from an earlier registration is never
                // paired with the new relay and token.
                if (registration.push != null) {
                    prefs[Keys.PUSH_VALUE] = registration.push
                } else {
                    prefs.remove(Keys.PUSH_VALUE)
                }
            }
        }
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

    /** Label of the app named in the notification-app switch notice, or an empty string if there is none. */
    fun observeNotificationAppSwitchNotice(): Flow<String> =
        dataStore.data.map { it[Keys.NOTIFICATION_LABEL].orEmpty() }.distinctUntilChanged()

    suspend fun setNotificationAppSwitchNotice(appLabel: String) {
        dataStore.edit { it[Keys.NOTIFICATION_LABEL] = appLabel }
    }

    /** Retry policy for reconnect backoff. */
    fun observeRetrySettings(): Flow<RetrySettings> =
        dataStore.data.map { prefs ->
            RetrySettings(
                maxAttempts = prefs[Keys.RETRY_MAX_ATTEMPTS] ?: RetrySettings.DEFAULT_MAX_ATTEMPTS,
                startIntervalSeconds = prefs[Keys.RETRY_START_INTERVAL_SECONDS] ?: RetrySettings.DEFAULT_START_INTERVAL_SECONDS,
                growthInterval = prefs[Keys.RETRY_GROWTH_INTERVAL] ?: RetrySettings.DEFAULT_GROWTH_INTERVAL,
                growthAmount = prefs[Keys.RETRY_GROWTH_AMOUNT] ?: RetrySettings.DEFAULT_GROWTH_AMOUNT,
            )
        }.distinctUntilChanged()

    /**
     * All four values are written in one edit, so observeRetrySettings never emits a mix of old
     * and new values.
     */
    suspend fun setRetrySettings(settings: RetrySettings) {
        dataStore.edit { prefs ->
            prefs[Keys.RETRY_MAX_ATTEMPTS] = settings.maxAttempts
            prefs[Keys.RETRY_START_INTERVAL_SECONDS] = settings.startIntervalSeconds
            prefs[Keys.RETRY_GROWTH_INTERVAL] = settings.growthInterval
            prefs[Keys.RETRY_GROWTH_AMOUNT] = settings.growthAmount
        }
    }

    /** Attachment size cap in MB. */
    fun observeMaxFileSizeMb(): Flow<Int> =
        dataStore.data.map { it[Keys.MAX_FILE_SIZE_MB] ?: RetrySettings.DEFAULT_MAX_FILE_SIZE_MB }.distinctUntilChanged()
}
