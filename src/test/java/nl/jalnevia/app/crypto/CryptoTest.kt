/*
 * Exercises the crypto layer with plain JUnit: a pairing code round trip with a push registration
 * and an over-long name, and a Signal session built from a decoded pairing bundle that carries
 * messages both ways. It also checks that a signaling message sealed to one identity key opens
 * only for that identity. Two fresh identities from IdentityManager.createNew serve every test.
 */
package nl.jalnevia.app.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

class CryptoTest {
    private val alice = IdentityManager.createNew()
    private val bob = IdentityManager.createNew()

    @Test fun pairingCodeSurvivesEncodeDecode() {
        // A real P-256 public point gives the push key a valid shape: the byte 4, then X and Y at
        // 32 bytes each, 65 bytes in all.
        val point = (KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public as ECPublicKey).w
        // BigInteger.toByteArray can give 33 bytes (with a sign byte) or fewer than 32; takeLast
        // drops the sign byte, and the zero prefix pads back to 32.
        fun bytes32(n: java.math.BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        val push = PushRegistration("http://127.0.0.1:8080/up/abc",
            Base64Url.encode(byteArrayOf(4) + bytes32(point.affineX) + bytes32(point.affineY)), Base64Url.encode(ByteArray(16) { 9 }))
        val decoded = PairingCodec.decodeIdentity(PairingCodec.encodeIdentity(alice, "Alice", push))
        assertEquals(alice.addressName, decoded.addressName)
        assertEquals(alice.store.identityKeyPair.publicKey, decoded.identityKey)
        assertEquals("Alice", decoded.displayName)
        assertEquals(push, decoded.pushRegistration)
        // A name cut to its 255 bytes loses a whole emoji, not half of one.
        val long = PairingCodec.decodeIdentity(PairingCodec.encodeIdentity(alice, "a".repeat(254) + "\uD83D\uDE00", null))
        assertEquals("a".repeat(254), long.displayName)
    }

    @Test fun sessionFromBundleCarriesMessagesBothWays() {
        val bundle = PairingCodec.decodeBundle(PairingCodec.encodeBundle(bob.createPairingBundle()))
        val aliceToBob = SessionManager(alice, bob.addressName).apply { establishOutgoing(bundle) }
        // bobToAlice is given no bundle; it has to build its session from alice's first message.
        val bobToAlice = SessionManager(bob, alice.addressName)
        val first = aliceToBob.encrypt("hello".toByteArray())
        assertEquals(1.toByte(), first[0])
        assertEquals("hello", String(bobToAlice.decrypt(first)))
        assertEquals("hi back", String(aliceToBob.decrypt(bobToAlice.encrypt("hi back".toByteArray()))))
    }

    @Test fun signalingSealedForOnePeerOpensOnlyThere() {
        val message = SignalingMessage(alice.addressName, SignalKind.OFFER, offerId = "o1", createdAt = 42L, sdp = "v=0",
            senderIdentityKeyBytes = alice.store.identityKeyPair.publicKey.serialize(), senderDisplayName = "Alice")
        val sealed = SignalingCodec.seal(alice, bob.store.identityKeyPair.publicKey, message)
        val opened = SignalingCodec.open(bob, sealed)
        // senderIdentityKeyBytes is a ByteArray, which data-class equals compares by reference, so
        // it is swapped in for the equality check and compared by content on the next line.
        assertEquals(message, opened.copy(senderIdentityKeyBytes = message.senderIdentityKeyBytes))
        assertArrayEquals(message.senderIdentityKeyBytes, opened.senderIdentityKeyBytes)
        // Sealed to bob's public key, the message cannot be opened with alice's identity.
        assertThrows(Exception::class.java) { SignalingCodec.open(alice, sealed) }
    }
}
