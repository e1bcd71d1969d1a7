/*
 * Turns a SignalingMessage into bytes and back, and wraps those bytes in HPKE sealing addressed to
 * a peer identity public key. seal encodes and then seals, while open unseals with our own
 * identity private key and then decodes. Because of that, encode and decode must handle fields in
 * exactly the same order. Fixed fields come first, then presence-flagged optional strings, then
 * two optional install claims and a group hint, which decode reads only while bytes remain.
 */
package nl.jalnevia.app.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * Encoder/decoder voor signaling-blobs. Twee lagen:
 *
 * 1. Versleuteling: de blob wordt met HPKE gesealed naar de identity-key van de
 *    peer, met info=[HPKE_INFO].
 * 2. Wire: simpele length-prefixed binary.
 */
object SignalingCodec {
    private const val HPKE_INFO = "jalnevia-signal-v2"

    /**
     * Versleutel een signal voor de gespecificeerde peer-identity-key. De receiver
     * moet de corresponderende private key beheren.
     */
    fun seal(
        @Suppress("UNUSED_PARAMETER") identityManager: IdentityManager,
        peerIdentityKey: IdentityKey,
        message: SignalingMessage,
    ): ByteArray {
        val payload = encode(message)
        // open must pass the same HPKE_INFO, because the info string enters the HPKE key
        // derivation and a different value makes opening fail.
        return peerIdentityKey.publicKey.seal(payload, HPKE_INFO)
    }

    /** Open een blob die voor ons was bestemd. Werpt als de tag niet klopt. */
    @Throws(IOException::class, InvalidMessageException::class)
    fun open(identityManager: IdentityManager, sealed: ByteArray): SignalingMessage {
        // Unsealing happens before any wire parsing, and decode errors surface afterwards as
        // IOException or as IllegalArgumentException from SignalKind.fromWire.
        val plain = identityManager.store.identityKeyPair.privateKey.open(sealed, HPKE_INFO)
        return decode(plain)
    }

    // -- Wire-formaat -----------------------------------------------------

    internal fun encode(message: SignalingMessage): ByteArray {
        val baos = ByteArrayOutputStream()
        // writeUTF uses modified UTF-8 with a two-byte length, so a string field encoding past
        // 65535 bytes throws UTFDataFormatException, while sdp goes through writeBytes with an int
        // length.
        DataOutputStream(baos).use { d ->
            d.writeUTF(message.senderAddressName)
            d.writeByte(message.kind.wire.toInt())
            d.writeUTF(message.offerId)
            d.writeLong(message.createdAt)
            writeBytes(d, message.sdp.toByteArray(Charsets.UTF_8))
            writeBytes(d, message.senderIdentityKeyBytes)
            // Nullable Strings gaan erin met een presence-byte: absent → (false); aanwezig → (true, utf).
            d.writeBoolean(message.senderDisplayName != null)
            message.senderDisplayName?.let { d.writeUTF(it) }
            d.writeBoolean(message.senderPushEndpoint != null)
            message.senderPushEndpoint?.let { d.writeUTF(it) }
            d.writeBoolean(message.senderPushPubKey != null)
            message.senderPushPubKey?.let { d.writeUTF(it) }
            d.writeBoolean(message.senderPushAuth != null)
            message.senderPushAuth?.let { d.writeUTF(it) }
            writeClaim(d, message.senderInstall)
            writeClaim(d, message.newerInstall)
            d.writeBoolean(message.groupHint != null)
            message.groupHint?.let { d.writeUTF(it) }
        }
        return baos.toByteArray()
    }

    @Throws(IOException::class)
    private fun writeClaim(d: DataOutputStream, c: InstallClaim?) {
        d.writeBoolean(c != null)
        if (c != null) {
            d.writeUTF(c.installId)
            d.writeLong(c.restoredAt)
            writeBytes(d, c.signature)
        }
    }

    @Throws(IOException::class)
    private fun readClaim(d: DataInputStream): InstallClaim? =
        if (d.readBoolean()) InstallClaim(d.readUTF(), d.readLong(), readBytes(d)) else null


    /**
     * Each trailing field is read only while the stream still reports bytes, so a message ending
     * after senderPushAuth decodes with them null, and bytes left after groupHint are ignored.
     */
    @Throws(IOException::class)
    internal fun decode(bytes: ByteArray): SignalingMessage =
        DataInputStream(ByteArrayInputStream(bytes)).use { d ->
            SignalingMessage(
                senderAddressName = d.readUTF(),
                kind = SignalKind.fromWire(d.readByte()),
                offerId = d.readUTF(),
                createdAt = d.readLong(),
                sdp = String(readBytes(d), Charsets.UTF_8),
                senderIdentityKeyBytes = readBytes(d),
                senderDisplayName = if (d.readBoolean()) d.readUTF() else null,
                senderPushEndpoint = if (d.readBoolean()) d.readUTF() else null,
                senderPushPubKey = if (d.readBoolean()) d.readUTF() else null,
                senderPushAuth = if (d.readBoolean()) d.readUTF() else null,
                // Velden die in oudere berichten ontbreken: backward-compatibel.
                senderInstall = if (d.available() > 0) readClaim(d) else null,
                newerInstall = if (d.available() > 0) readClaim(d) else null,
                groupHint = if (d.available() > 0 && d.readBoolean()) d.readUTF() else null,
            )
        }

    @Throws(IOException::class)
    private fun writeBytes(d: DataOutputStream, bytes: ByteArray) {
        // The length is a four-byte big-endian int, so an empty array is written as four zero
        // bytes.
        d.writeInt(bytes.size)
        d.write(bytes)
    }

    @Throws(IOException::class)
    private fun readBytes(d: DataInputStream): ByteArray {
        val n = d.readInt()
        // available() is the exact remaining count here, so a length of 1000 with 20 bytes left
        // throws before allocating, while zero yields an empty array.
        if (n < 0 || n > d.available()) throw IOException("Invalid length $n")
        val b = ByteArray(n)
        d.readFully(b)
        return b
    }
}
