package nl.jalnevia.app.crypto

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair

/**
 * Signed claim that binds an [installId] and its [restoredAt] time to an identity key.
 *
 * The signature covers the address name, [installId] and [restoredAt], so a peer
 * can verify that the same identity claimed [installId] at [restoredAt].
 */
class InstallClaim(
    val installId: String,
    val restoredAt: Long,
    val signature: ByteArray,
) {
    fun isNewerThan(other: InstallClaim): Boolean =
        restoredAt > other.restoredAt ||
            (restoredAt == other.restoredAt && installId > other.installId)

    fun verify(addressName: String, identityKey: IdentityKey): Boolean =
        runCatching {
            identityKey.publicKey.verifySignature(
                signedBytes(addressName, installId, restoredAt),
                signature,
            )
        }.getOrDefault(false)

    companion object {
        fun create(
            addressName: String,
            identityKeyPair: IdentityKeyPair,
            installId: String,
            restoredAt: Long,
        ): InstallClaim {
            val signature = identityKeyPair.privateKey.calculateSignature(
                signedBytes(addressName, installId, restoredAt),
            )
            return InstallClaim(installId, restoredAt, signature)
        }

        internal fun signedBytes(addressName: String, installId: String, restoredAt: Long): ByteArray =
            ByteArrayOutputStream().also { bytes ->
                DataOutputStream(bytes).use { stream ->
                    stream.writeUTF("jalnevia-install-v1")
                    stream.writeUTF(addressName)
                    stream.writeUTF(installId)
                    stream.writeLong(restoredAt)
                }
            }.toByteArray()
    }
}
