/*
 * Wraps one libsignal session toward a single peer address, built from the peer name and device
 * id. A session is set up either with establishOutgoing from a prekey bundle or by decrypting an
 * incoming prekey message. After that, encrypt and decrypt run through a SessionCipher over the
 * store shared via IdentityManager. Every store access here is synchronized on the store object,
 * so managers sharing that store do not interleave session reads and writes. Ciphertexts carry a
 * one-byte type tag, which lets decrypt rebuild the right message class.
 */
package nl.jalnevia.app.crypto

import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.InvalidVersionException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle

/**
 * E2EE-sessie naar één peer.
 */
class SessionManager(
    private val identityManager: IdentityManager,
    private val peerAddressName: String,
    private val peerDeviceId: Int = 1,
) {
    private val peerAddress = SignalProtocolAddress(peerAddressName, peerDeviceId)
    /**
     * This getter runs on each access, so each call gets a new SessionCipher over the shared
     * store, and callers use it only inside the store lock.
     */
    private val cipher: SessionCipher
        get() = SessionCipher(identityManager.store, peerAddress)

    /** Zet de sessie op vanuit een prekey-bundle. */
    @Throws(InvalidKeyException::class, UntrustedIdentityException::class)
    fun establishOutgoing(peerBundle: PreKeyBundle) {
        val store = identityManager.store
        synchronized(store) {
            val builder = SessionBuilder(store, peerAddress)
            builder.process(peerBundle)
        }
    }

    /** Versleutel een blob voor onze peer. Eerste byte: 1 voor een prekey-bericht, anders 0. */
    fun encrypt(plaintext: ByteArray): ByteArray {
        val msg = synchronized(identityManager.store) { cipher.encrypt(plaintext) }
        // PREKEY_TYPE becomes tag 1 and every other type becomes 0, so a 100-byte serialized
        // message yields a 101-byte blob.
        val type = if (msg.type == CiphertextMessage.PREKEY_TYPE) 1 else 0
        return byteArrayOf(type.toByte()) + msg.serialize()
    }

    /** Ontsleutel een tagged blob van onze peer. */
    @Throws(
        DuplicateMessageException::class,
        InvalidKeyException::class,
        InvalidKeyIdException::class,
        InvalidMessageException::class,
        InvalidVersionException::class,
        LegacyMessageException::class,
        NoSessionException::class,
        UntrustedIdentityException::class,
    )
    fun decrypt(tagged: ByteArray): ByteArray {
        // The blob needs at least one byte, otherwise indexing throws, and any tag other than 1 is
        // parsed as a plain SignalMessage.
        val isPrekey = tagged[0] == 1.toByte()
        val body = tagged.copyOfRange(1, tagged.size)
        return synchronized(identityManager.store) {
            if (isPrekey) cipher.decrypt(PreKeySignalMessage(body)) else cipher.decrypt(SignalMessage(body))
        }
    }
}
