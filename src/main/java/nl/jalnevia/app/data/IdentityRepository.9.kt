package nl.jalnevia.app.data

import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.data.crypto.SecureStorage
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKeyPair

/**
 * The identity + account linking state, persisted in the DataStore.
 *
 * At rest the identity key is wrapped with [SecureStorage], NOT stored raw.
 */
class IdentityRepository(private val dataStore: DataStore<Preferences>, private val secureStorage: SecureStorage) {

    companion object {
        val ADDRESS_NAME_KEY = Keys.ADDRESS_NAME.name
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
        var seq = 0L
        // Read and increment happen in one edit transaction, so concurrent callers never get the
        // same number. The value before the increment is returned, so the first call returns 0.
        dataStore.edit { p -> seq = p[Keys.LINK_SEQ] ?: 0L; p[Keys.LINK_SEQ] = seq + 1 }
        return seq
    }

    /** Record [addressName] as the synced linked computer. */
    suspend fun setLinkedComputerSynced(addressName: String) {
        dataStore.edit { it[Keys.LINKED_COMPUTER_SYNCED] = addressName }
    }

    /** Forget THIS profile: drop the linking state and autobackup config, rotate the device id.
     *  The [IdentityManager] must be swapped/forgotten by the caller. */
    suspend fun wipeProfile() {
        // The identity key, address name and registration id are kept. Only the linking state and
        // autobackup settings are cleared.
        dataStore.edit { p ->
            p.remove(Keys.LINKED_COMPUTER_SYNCED)
            p.remove(Keys.LINKED_COMPUTER_ADDRESS_NAME)
            p.remove(Keys.UNLINKED_COMPUTERS)
            p.remove(Keys.AUTOBACKUP_ENABLED)
            p.remove(Keys.AUTOBACKUP_FOLDER_URI)
            p.remove(Keys.AUTOBACKUP_KEEP)
            p.remove(Keys.AUTOBACKUP_LAST_AT)
            p[Keys.DEVICE_ID] = java.util.UUID.randomUUID().toString()
        }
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
        dataStore.edit { p ->
            p[Keys.ADDRESS_NAME] = identity.addressName
            p[Keys.REGISTRATION_ID] = identity.registrationId
            p[Keys.IDENTITY_KEY_PAIR] = Base64.encodeToString(wrapped, Base64.NO_WRAP)
        }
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

}
