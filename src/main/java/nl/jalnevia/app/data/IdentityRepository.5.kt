package nl.jalnevia.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

// Suspending setters and flow observers for the file size, app lock, update check
// and profile picture preferences, all read from and written to the same data store.
class IdentityRepository(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * The edit is one atomic read-modify-write and returns only after the change is persisted, so
     * a read of the data started after this returns sees the new value. The other setters behave
     * the same way.
     */
    suspend fun setMaxFileSizeMb(mb: Int) {
        dataStore.edit(SetMaxFileSizeMbEdit(mb))
    }

    /**
     * The data store emits a fresh snapshot whenever any key changes, so distinctUntilChanged
     * keeps collectors from getting repeats when only some other preference moved. Every observer
     * in this class relies on the same filtering.
     */
    fun observeProfilePicturePath(): Flow<String?> =
        ProfilePicturePathMap(dataStore.data).distinctUntilChanged()

    suspend fun setProfilePicturePath(path: String?) {
        dataStore.edit(SetProfilePicturePathEdit(path))
    }

    fun observeAppLockEnabled(): Flow<Boolean> =
        AppLockEnabledMap(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockEnabled(enabled: Boolean) {
        dataStore.edit(SetAppLockEnabledEdit(enabled))
    }

    fun observeAppLockHasCredential(): Flow<Boolean> =
        AppLockHasCredentialMap(dataStore.data).distinctUntilChanged()

    fun observeAppLockCredentialType(): Flow<SecretType> =
        AppLockCredentialTypeMap(dataStore.data).distinctUntilChanged()

    fun observeAppLockBiometricsEnabled(): Flow<Boolean> =
        AppLockBiometricsEnabledMap(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockBiometricsEnabled(enabled: Boolean) {
        dataStore.edit(SetAppLockBiometricsEnabledEdit(enabled))
    }

    fun observeAppLockTimeoutMinutes(): Flow<Int> =
        AppLockTimeoutMinutesMap(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockTimeoutMinutes(minutes: Int) {
        dataStore.edit(SetAppLockTimeoutMinutesEdit(minutes))
    }

    fun observeAppLockRequiredToAnswerCalls(): Flow<Boolean> =
        AppLockRequiredToAnswerCallsMap(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockRequiredToAnswerCalls(required: Boolean) {
        dataStore.edit(SetAppLockRequiredToAnswerCallsEdit(required))
    }

    fun observeAppLockShowCaller(): Flow<Boolean> =
        AppLockShowCallerMap(dataStore.data).distinctUntilChanged()

    suspend fun setAppLockShowCaller(show: Boolean) {
        dataStore.edit(SetAppLockShowCallerEdit(show))
    }

    fun observeUpdateCheckEnabled(): Flow<Boolean> =
        UpdateCheckEnabledMap(dataStore.data).distinctUntilChanged()

    suspend fun setUpdateCheckEnabled(enabled: Boolean) {
        dataStore.edit(SetUpdateCheckEnabledEdit(enabled))
    }

    fun observeUpdateCheckIntervalDays(): Flow<Int> =
        UpdateCheckIntervalDaysMap(dataStore.data).distinctUntilChanged()

    suspend fun setUpdateCheckIntervalDays(days: Int) {
        dataStore.edit(SetUpdateCheckIntervalDaysEdit(days))
    }

    fun observeUpdateLastCheckAt(): Flow<Long> =
        UpdateLastCheckAtMap(dataStore.data).distinctUntilChanged()

    fun observeUpdateAvailableJson(): Flow<String?> =
        UpdateAvailableJsonMap(dataStore.data).distinctUntilChanged()

    fun observeUpdateHiddenUntil(): Flow<Long> =
        UpdateHiddenUntilMap(dataStore.data).distinctUntilChanged()
}
