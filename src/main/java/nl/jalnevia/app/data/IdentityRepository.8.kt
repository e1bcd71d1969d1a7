package nl.jalnevia.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The user's identity and related settings, persisted across restarts.
 */
class IdentityRepository(
    private val dataStore: DataStore<Preferences>,
) {

    // ---- Auto-backup: when it last ran, plus the user's settings for it.

    /** Forget the auto-backup state and settings. */
    suspend fun clearAutoBackup() {
        dataStore.edit { prefs ->
            prefs.remove(Keys.AUTO_BACKUP_INTERVAL_DAYS)
            prefs.remove(Keys.AUTO_BACKUP_KEEP)
            prefs.remove(Keys.AUTO_BACKUP_LAST_AT)
            prefs.remove(Keys.AUTO_BACKUP_PROBLEM)
        }
    }

    /** Change the target interval. */
    suspend fun setAutoBackupIntervalDays(days: Int) {
        dataStore.edit { prefs ->
            prefs[Keys.AUTO_BACKUP_INTERVAL_DAYS] = days
        }
    }

    /** Change how many automatic copies are kept. */
    suspend fun setAutoBackupKeep(count: Int) {
        dataStore.edit { prefs ->
            prefs[Keys.AUTO_BACKUP_KEEP] = count
        }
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
        dataStore.edit {
            // Clearing comes first so the new id and restore time survive; it also wipes backup
            // settings, supersession and linked-computer state.
            it.clear()
            it[Keys.INSTALL_ID] = UUID.randomUUID().toString()
            it[Keys.INSTALL_RESTORED_AT] = now
        }
    }

    // ---- Backup supersession.

    /** When this install was marked superseded, or 0 if it never was. */
    fun observeSupersededAt(): Flow<Long> =
        dataStore.data.map { it[Keys.SUPERSEDED_AT] ?: 0L }.distinctUntilChanged()

    suspend fun setSuperseded(at: Long) {
        // Storing 0 reads back as never superseded.
        dataStore.edit { it[Keys.SUPERSEDED_AT] = at }
    }

    // ---- Linked computer: the desktop device, by the name it registered with.

    /** The addressability name, and the unix-epoch-ms it was enabled (0 = off). */
    fun observeLinkedComputer(): Flow<Pair<String, Long>> = dataStore.data
        .map { (it[Keys.LINKED_COMPUTER_NAME].orEmpty()) to (it[Keys.LINKED_COMPUTER_AT] ?: 0L) }
        .distinctUntilChanged()

    suspend fun setLinkedComputer(addressName: String, at: Long) {
        // Both keys change in one edit, so observers never see a name without its timestamp.
        dataStore.edit {
            it[Keys.LINKED_COMPUTER_NAME] = addressName
            it[Keys.LINKED_COMPUTER_AT] = at
        }
    }

    suspend fun clearLinkedComputer() {
        dataStore.edit {
            // Afterwards observers see an empty name with 0.
            it.remove(Keys.LINKED_COMPUTER_NAME)
            it.remove(Keys.LINKED_COMPUTER_AT)
        }
    }

    /** Fires whenever anything changes. */
    fun observeAnyChange(): Flow<Unit> = dataStore.data.map { Unit }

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

}
