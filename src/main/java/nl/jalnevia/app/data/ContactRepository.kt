/*
 * Wraps the Room contact DAO: it reads and streams contacts, updates single fields keyed by
 * addressName, and merges pairing data into stored contacts inside transactions. upsertFromPairing
 * builds a full ContactEntity from a PairingIdentity. Fields that pairing does not carry are
 * copied from the existing row. ensureGroupMember either hands off to upsertFromPairing to create
 * a stub or only fills in missing push data. toPairingIdentity goes the other way and rebuilds an
 * identity from a stored row. Most remaining methods forward directly to one DAO call.
 */
package nl.jalnevia.app.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import nl.jalnevia.app.crypto.InstallClaim
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.data.db.ContactDao
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.JalneViaDatabase
import org.signal.libsignal.protocol.IdentityKey

class ContactRepository(private val database: JalneViaDatabase) {
    /**
     * Taken from the same database that withTransaction uses, so DAO calls made inside those
     * blocks run within the transaction.
     */
    private val dao: ContactDao = database.contactDao()

    // distinctUntilChanged supprime les ré-émissions identiques de Room.
    fun observeAll(): Flow<List<ContactEntity>> = dao.observeAll().distinctUntilChanged()

    /**
     * Returns null when no contact has this address name.
     */
    suspend fun getByAddressName(addressName: String): ContactEntity? = dao.getByAddressName(addressName)

    suspend fun getAll(): List<ContactEntity> = dao.getAll()

    /**
     * Loads every contact and scans them in order. contentEquals compares key bytes by value,
     * because ByteArray equality is by reference. Returns the first match, or null if none
     * matches.
     */
    suspend fun findByIdentityKey(identityKeyBytes: ByteArray): ContactEntity? =
        getAll().firstOrNull { it.identityKeyBytes.contentEquals(identityKeyBytes) }

    // Lecture de l'existant et écriture dans une même transaction.
    suspend fun upsertFromPairing(identity: PairingIdentity, verified: Boolean = true, groupOnly: Boolean = false, linkDevice: Boolean = false): Boolean =
        database.withTransaction {
            val existing = dao.getByAddressName(identity.addressName)
            val push = identity.pushRegistration
            // The identity key always comes from the new pairing and overwrites the stored one.
            // Display name and creation time prefer the stored values. Each push field falls back
            // to the stored value on its own, so a null registration keeps all three stored
            // fields. For groupOnly, existing true with a call passing false gives false, and
            // existing false with a call passing true stays false.
            val entity = ContactEntity(
                addressName = identity.addressName,
                identityKeyBytes = identity.identityKey.serialize(),
                displayName = existing?.displayName ?: identity.displayName,
                createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                isBlocked = existing?.isBlocked ?: false,
                pushEndpoint = push?.endpoint ?: existing?.pushEndpoint,
                pushPubKey = push?.pubKey ?: existing?.pushPubKey,
                pushAuth = push?.auth ?: existing?.pushAuth,
                // Une vérification déjà acquise est conservée
                isVerified = verified || existing?.isVerified == true,
                lastReadTimestamp = existing?.lastReadTimestamp ?: 0L,
                isFavorite = existing?.isFavorite ?: false,
                profilePicturePath = existing?.profilePicturePath,
                ntfyQuotaBlockedUntil = existing?.ntfyQuotaBlockedUntil,
                pushGoneEndpoint = existing?.pushGoneEndpoint,
                hasConnected = existing?.hasConnected ?: false,
                pushAnnouncePendingSince = existing?.pushAnnouncePendingSince,
                pushAnnounceLastAttemptAt = existing?.pushAnnounceLastAttemptAt,
                peerInstallId = existing?.peerInstallId,
                peerInstallRestoredAt = existing?.peerInstallRestoredAt,
                peerInstallSignature = existing?.peerInstallSignature,
                // Un contact existant ne reste groupOnly que si l'appel le demande aussi
                groupOnly = if (existing == null) groupOnly else existing.groupOnly && groupOnly,
                // Une fois posé, linkDevice est conservé
                linkDevice = linkDevice || existing?.linkDevice == true
            )
            // The whole row is replaced by the entity built above, so a stored value survives only
            // if it is copied from existing there.
            dao.upsert(entity)
            // true = nouveau contact
            existing == null
        }

    // Crée un stub `groupOnly` seulement si aucun contact n'existe ; sinon le pairing reste
    // inchangé et seul le triplet push manquant est complété.
    suspend fun ensureGroupMember(identity: PairingIdentity): Boolean = database.withTransaction {
        // When there is no contact, upsertFromPairing's own withTransaction runs nested in this
        // one and returns true for the new stub.
        val existing = dao.getByAddressName(identity.addressName)
            ?: return@withTransaction upsertFromPairing(identity, verified = false, groupOnly = true) // pas de contact existant → stub groupe
        val push = identity.pushRegistration
        // Backfill du triplet push si le contact n'en a pas et que la clé d'identité concorde.
        if (existing.pushEndpoint == null && push != null &&
            existing.identityKeyBytes.contentEquals(identity.identityKey.serialize())
        ) {
            // Writes only the three push columns. If the key differs or an endpoint is already
            // stored, the row is left as it is.
            dao.setPushRegistration(identity.addressName, push.endpoint, push.pubKey, push.auth)
        }
        false // contact existant : pairing inchangé
    }

    /**
     * Only flips the flag. Other fields, including the verification state, are not touched.
     */
    suspend fun clearGroupOnly(addressName: String) = dao.setGroupOnly(addressName, false)

    suspend fun makeGroupOnly(addressName: String) = dao.setGroupOnly(addressName, true)

    suspend fun setDisplayName(addressName: String, displayName: String?) =
        dao.setDisplayName(addressName, displayName)

    suspend fun setBlocked(addressName: String, blocked: Boolean) =
        dao.setBlocked(addressName, blocked)

    suspend fun confirm(addressName: String) = dao.confirm(addressName)

    suspend fun setFavorite(addressName: String, favorite: Boolean) = dao.setFavorite(addressName, favorite)

    suspend fun setPushRegistration(addressName: String, registration: PushRegistration) =
        dao.setPushRegistration(addressName, registration.endpoint, registration.pubKey, registration.auth)

    suspend fun setPeerInstall(addressName: String, claim: InstallClaim) =
        dao.setPeerInstall(addressName, claim.installId, claim.restoredAt, claim.signature)

    suspend fun markRead(addressName: String, timestamp: Long) = dao.setLastReadTimestamp(addressName, timestamp)

    suspend fun setProfilePicturePath(addressName: String, path: String?) =
        dao.setProfilePicturePath(addressName, path)

    suspend fun setNtfyQuotaBlockedUntil(addressName: String, until: Long?) =
        dao.setNtfyQuotaBlockedUntil(addressName, until)

    // null efface l'endpoint marqué.
    suspend fun setPushGoneEndpoint(addressName: String, endpoint: String?) {
        if (endpoint != null) dao.setPushGoneEndpoint(addressName, endpoint) else dao.clearPushGoneEndpoint(addressName)
    }

    suspend fun setHasConnected(addressName: String) = dao.setHasConnected(addressName)

    /**
     * Takes no address, so the DAO query decides which rows are marked with now.
     */
    suspend fun markPushAnnouncePending(now: Long) = dao.markPushAnnouncePending(now)

    suspend fun setPushAnnounceAttempted(addressName: String, now: Long) =
        dao.setPushAnnounceAttempted(addressName, now)

    suspend fun clearPushAnnouncePending(addressName: String) = dao.clearPushAnnouncePending(addressName)

    /**
     * Moves the stored push-announce timestamps by byMillis through the DAO.
     */
    suspend fun debugShiftPushAnnounceTimes(byMillis: Long) = dao.debugShiftPushAnnounceTimes(byMillis)

    suspend fun delete(addressName: String) = dao.delete(addressName)

    // Reconstitue une PairingIdentity depuis le contact stocké.
    fun toPairingIdentity(entity: ContactEntity): PairingIdentity {
        // Copied into locals so the null checks below smart-cast the nullable properties.
        val endpoint = entity.pushEndpoint
        val pubKey = entity.pushPubKey
        val auth = entity.pushAuth
        // A registration is rebuilt only when all three parts are present. For example, an
        // endpoint and pubKey with a null auth give a null pushRegistration.
        val push = if (endpoint != null && pubKey != null && auth != null) {
            PushRegistration(endpoint, pubKey, auth)
        } else null
        return PairingIdentity(
            addressName = entity.addressName,
            identityKey = IdentityKey(entity.identityKeyBytes),
            displayName = entity.displayName,
            pushRegistration = push
        )
    }
}
