package nl.jalnevia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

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
