/*
 * Holds one local Signal protocol identity in an in-memory store and issues pairing bundles from
 * it. Instances come only from createNew, which generates a random identity, or from restore,
 * which rebuilds one from caller-supplied values. createPairingBundle generates a one-time
 * pre-key, a signed pre-key and a Kyber pre-key. It stores each private record in the shared store
 * and returns the public halves with the identity key as a PreKeyBundle.
 */
package nl.jalnevia.app.crypto

import java.util.Random
import java.util.UUID
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore
import org.signal.libsignal.protocol.util.KeyHelper
import org.signal.libsignal.protocol.util.Medium

class IdentityManager private constructor(
    val addressName: String,
    identityKeyPair: IdentityKeyPair,
    registrationId: Int,
) {
    /**
     * The device id is fixed at 1, so localAddress and every bundle always name device 1 of
     * addressName.
     */
    val deviceId: Int = 1
    /**
     * The store lives only in memory, so generated pre-key records are lost with this instance.
     */
    val store: InMemorySignalProtocolStore = InMemorySignalProtocolStore(identityKeyPair, registrationId)

    val localAddress: SignalProtocolAddress
        get() = SignalProtocolAddress(addressName, deviceId)

    fun createPairingBundle(): PreKeyBundle {
        // Create unique keys for this specific pairing session
        val random = Random()
        // Each id is drawn from 0 up to but excluding Medium.MAX_VALUE.
        val preKeyId = random.nextInt(Medium.MAX_VALUE)
        val preKeyPair = ECKeyPair.generate()
        // Each write holds the store's monitor, so it serializes with any other block that
        // synchronizes on the same store object.
        synchronized(store) {
            store.storePreKey(preKeyId, PreKeyRecord(preKeyId, preKeyPair))
        }

        val signedPreKeyId = random.nextInt(Medium.MAX_VALUE)
        val signedPreKeyPair = ECKeyPair.generate()
        // The identity private key signs the serialized signed pre-key public key, which lets a
        // receiver check it against the identity key sent in the bundle.
        val signature =
            store.identityKeyPair.privateKey.calculateSignature(
                signedPreKeyPair.publicKey.serialize()
            )
        synchronized(store) {
            store.storeSignedPreKey(
                signedPreKeyId,
                SignedPreKeyRecord(
                    signedPreKeyId,
                    System.currentTimeMillis(),
                    signedPreKeyPair,
                    signature,
                ),
            )
        }

        val kyberPreKeyId = random.nextInt(Medium.MAX_VALUE)
        // The Kyber-1024 KEM key is signed with the identity key in the same way as the EC signed
        // pre-key.
        val kyberPreKeyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val kyberSignature =
            store.identityKeyPair.privateKey.calculateSignature(kyberPreKeyPair.publicKey.serialize())
        synchronized(store) {
            store.storeKyberPreKey(
                kyberPreKeyId,
                KyberPreKeyRecord(
                    kyberPreKeyId,
                    System.currentTimeMillis(),
                    kyberPreKeyPair,
                    kyberSignature,
                ),
            )
        }

        // We DO NOT call store.storeSession here. We only provide the bundle data.

        return PreKeyBundle(
            store.getLocalRegistrationId(),
            deviceId,
            preKeyId,
            preKeyPair.publicKey,
            signedPreKeyId,
            signedPreKeyPair.publicKey,
            signature,
            store.identityKeyPair.publicKey,
            kyberPreKeyId,
            kyberPreKeyPair.publicKey,
            kyberSignature,
        )
    }

    companion object {
        /**
         * Only the address name, identity key pair and registration id need to be kept to rebuild
         * this identity with restore.
         */
        fun createNew(): IdentityManager =
            IdentityManager(
                addressName = UUID.randomUUID().toString(),
                identityKeyPair = IdentityKeyPair.generate(),
                registrationId = KeyHelper.generateRegistrationId(false),
            )

        /**
         * The rebuilt store holds only the identity and registration id and has no pre-keys or
         * sessions.
         */
        fun restore(
            addressName: String,
            identityKeyPair: IdentityKeyPair,
            registrationId: Int,
        ): IdentityManager =
            IdentityManager(
                addressName = addressName,
                identityKeyPair = identityKeyPair,
                registrationId = registrationId,
            )
    }
}
