package nl.jalnevia.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import nl.jalnevia.app.crypto.InstallClaim

/**
 * Contacts are identified locally by [addressName] and their long-lived identity public key.
 * `displayName` is purely local/cosmetic.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val addressName: String,
    val identityKeyBytes: ByteArray,
    val displayName: String?,
    val createdAt: Long,
    val isBlocked: Boolean = false,
    /** Peer's push endpoint. */
    val pushEndpoint: String? = null,
    /** Recipient public key for push encryption. */
    val pushPubKey: String? = null,
    /** Peer push auth secret. */
    val pushAuth: String? = null,
    /** Whether the local user has confirmed this contact's identity; defaults to true. */
    val isVerified: Boolean = true,
    /** Millis timestamp of the newest received message the user has actually viewed. */
    val lastReadTimestamp: Long = 0L,
    /** Local-only contact pin. */
    val isFavorite: Boolean = false,
    /** Local path to the contact's profile picture. */
    val profilePicturePath: String? = null,
    /** ntfy quota backoff expiry for the endpoint. */
    val ntfyQuotaBlockedUntil: Long? = null,
    /** Endpoint the peer's push service reported as gone. */
    val pushGoneEndpoint: String? = null,
    /** True once this peer has connected at least once. */
    val hasConnected: Boolean = false,
    /** Non-null while a local push announcement is not yet confirmed by the peer. */
    val pushAnnouncePendingSince: Long? = null,
    /** Last push announce attempt timestamp. */
    val pushAnnounceLastAttemptAt: Long? = null,
    /** Peer install id; null when unknown. */
    val peerInstallId: String? = null,
    /** Peer's install-claim timestamp accepted with [peerInstallId]; null is treated as 0. */
    val peerInstallRestoredAt: Long? = null,
    /** Peer's install-claim signature. */
    val peerInstallSignature: ByteArray? = null,
    /** True for a group-only placeholder row rather than a real contact. */
    val groupOnly: Boolean = false,
    /** True for rows written by device linking rather than a real user contact. */
    val linkDevice: Boolean = false,
) {
    /** Whether this row is a real user-facing 1:1 contact (as opposed to a group-only placeholder or a link-device record). */
    val isPerson: Boolean get() = !groupOnly && !linkDevice

    /** The peer's install claim, or null when the id or signature is missing. */
    fun peerInstallClaim(): InstallClaim? {
        // A claim is only built when both the install id and the signature are present; if either
        // is missing, the result is null.
        val id = peerInstallId ?: return null
        // Unlike the id and signature, a missing restore timestamp does not reject the claim. It
        // is read as 0, so a row saved without one still produces a claim.
        val restored = peerInstallRestoredAt ?: 0L
        // The signature is required, like the id; without it there is no claim.
        val sig = peerInstallSignature ?: return null
        return InstallClaim(id, restored, sig)
    }

    /** Whether an announce is still pending confirmation and the contact is not blocked. */
    fun awaitsPushConfirmation(): Boolean = pushAnnouncePendingSince != null && !isBlocked

    /** Whether [pushEndpoint] is the endpoint already reported as gone. */
    val isPushGone: Boolean get() = pushGoneEndpoint != null && pushGoneEndpoint == pushEndpoint

    /**
     * Whether a push re-announcement can be sent to this contact: a cached endpoint to send to, and
     * not a blocked contact.
     */
    fun canReceivePushAnnouncement(): Boolean = pushEndpoint != null && !isBlocked

    // `equals`/`hashCode` are overridden because of the `ByteArray` fields, whose default reference
    // equality would break value equality.
    override fun equals(other: Any?): Boolean {
        // The same instance skips the field-by-field comparison.
        if (this === other) return true
        // Null or any other type is never equal.
        if (other !is ContactEntity) return false
        // Compares every constructor field, with the two ByteArray fields compared by content. Two
        // null signatures count as equal. A field added to the class must also be added here and
        // in hashCode, or rows that differ only in that field compare equal.
        return addressName == other.addressName &&
            identityKeyBytes.contentEquals(other.identityKeyBytes) &&
            displayName == other.displayName &&
            createdAt == other.createdAt &&
            isBlocked == other.isBlocked &&
            pushEndpoint == other.pushEndpoint &&
            pushPubKey == other.pushPubKey &&
            pushAuth == other.pushAuth &&
            isVerified == other.isVerified &&
            lastReadTimestamp == other.lastReadTimestamp &&
            isFavorite == other.isFavorite &&
            profilePicturePath == other.profilePicturePath &&
            ntfyQuotaBlockedUntil == other.ntfyQuotaBlockedUntil &&
            pushGoneEndpoint == other.pushGoneEndpoint &&
            hasConnected == other.hasConnected &&
            pushAnnouncePendingSince == other.pushAnnouncePendingSince &&
            pushAnnounceLastAttemptAt == other.pushAnnounceLastAttemptAt &&
            peerInstallId == other.peerInstallId &&
            peerInstallRestoredAt == other.peerInstallRestoredAt &&
            (peerInstallSignature contentEquals other.peerInstallSignature) &&
            groupOnly == other.groupOnly &&
            linkDevice == other.linkDevice
    }

    /**
     * Mixes the same fields as equals, in the same order, with the usual 31 multiplier. Arrays use
     * contentHashCode so rows that are equal by content also hash the same, and null fields
     * contribute 0.
     */
    override fun hashCode(): Int {
        var result = addressName.hashCode()
        result = 31 * result + identityKeyBytes.contentHashCode()
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + isBlocked.hashCode()
        result = 31 * result + (pushEndpoint?.hashCode() ?: 0)
        result = 31 * result + (pushPubKey?.hashCode() ?: 0)
        result = 31 * result + (pushAuth?.hashCode() ?: 0)
        result = 31 * result + isVerified.hashCode()
        result = 31 * result + lastReadTimestamp.hashCode()
        result = 31 * result + isFavorite.hashCode()
        result = 31 * result + (profilePicturePath?.hashCode() ?: 0)
        result = 31 * result + (ntfyQuotaBlockedUntil?.hashCode() ?: 0)
        result = 31 * result + (pushGoneEndpoint?.hashCode() ?: 0)
        result = 31 * result + hasConnected.hashCode()
        result = 31 * result + (pushAnnouncePendingSince?.hashCode() ?: 0)
        result = 31 * result + (pushAnnounceLastAttemptAt?.hashCode() ?: 0)
        result = 31 * result + (peerInstallId?.hashCode() ?: 0)
        result = 31 * result + (peerInstallRestoredAt?.hashCode() ?: 0)
        // A null signature hashes to 0, consistent with equals treating two null signatures as
        // equal.
        result = 31 * result + (peerInstallSignature?.contentHashCode() ?: 0)
        result = 31 * result + groupOnly.hashCode()
        result = 31 * result + linkDevice.hashCode()
        return result
    }
}
