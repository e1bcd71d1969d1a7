package nl.jalnevia.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class IdentityRepository(private val dataStore: DataStore<Preferences>) {

    /**
     * Falls back to 100 when the key was never stored, so collectors always receive a number.
     */
    fun observeMaxFileSizeMb(): Flow<Int> =
        dataStore.data.map { prefs -> prefs[Keys.MAX_FILE_SIZE_MB] ?: 100 }

    fun observeNotificationAppSwitchNotice(): Flow<String?> =
        dataStore.data.map { prefs -> prefs[Keys.NOTIFICATION_APP_SWITCH_NOTICE] }


    /**
     * Emits null while no block time is stored.
     */
    fun observeNtfyQuotaBlockedUntil(): Flow<Long?> =
        dataStore.data.map { prefs -> prefs[Keys.NTFY_QUOTA_BLOCKED_UNTIL] }

}
