/*
 * Turns an identity and its optional push registration into one compact byte layout, then wraps it
 * as Base64Url text, ISO-8859-1 text for a QR code, or raw bytes for NFC. Every identity path
 * meets in encodeIdentityBytes and decodeIdentityBytes, so the read order there must mirror the
 * write order exactly. Prekey bundles use a separate format of big-endian ints and length-prefixed
 * byte fields. The object holds only constants and keeps no state between calls.
 */
package nl.jalnevia.app.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.UUID
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle

/**
 * Encodes/decodes what goes into a share code / QR code / NFC payload.
 *
 * Layout (version byte first so the format can change later):
 *   u8  version (2)
 *   i64 uuidMostSig, i64 uuidLeastSig
 *   33B serialized identity key
 *   u8  name length, then name bytes (UTF-8; blank = no name)
 *   u8  push type (0 = none, 1 = Mozilla, 2 = ntfy, 255 = raw UTF-8 endpoint)
 *   if push != none:
 *     u16 endpoint length, then endpoint bytes (Mozilla: decoded base64url tail; ntfy: topic; 255: UTF-8 URL)
 *     33B compressed push public key
 *     16B push auth secret, raw
 */
object PairingCodec {
    /**
     * The decoder rejects any other version byte with UnsupportedPairingCodeException, so a layout
     * change has to bump this value, and codes in the older layout then fail to decode.
     */
    private const val FORMAT_VERSION = 2
    private const val AUTH_SIZE = 16
    private const val IDENTITY_KEY_SIZE = 33
    private const val PUSH_NONE = 0
    private const val PUSH_MOZILLA = 1
    private const val PUSH_NTFY = 2
    private const val PUSH_URL = 255
    private const val MOZILLA_PREFIX = "https://updates.push.services.mozilla.com/wpush/v1/"
    private const val NTFY_PREFIX = "https://ntfy.sh/"
    /**
     * ISO-8859-1 maps each byte value 0–255 to exactly one char and back, so the bytes -> String
     * -> bytes round trip is lossless. UTF-8 would not do this, because it replaces invalid byte
     * sequences.
     */
    private val QR_CHARSET = Charsets.ISO_8859_1

    /**
     * Unlike the share, QR and NFC variants, this keeps the display name.
     */
    fun encodeIdentity(
        identityManager: IdentityManager,
        displayName: String?,
        pushRegistration: PushRegistration?,
    ): String = Base64Url.encode(
        encodeIdentityBytes(
            identityManager.addressName,
            identityManager.store.identityKeyPair.publicKey.serialize(),
            displayName,
            pushRegistration,
        ),
    )

    fun decodeIdentity(encoded: String): PairingIdentity =
        decodeIdentityBytes(Base64Url.decode(encoded))

    /**
     * Passes a null name, so the name length byte is 0 and the peer decodes displayName as null.
     */
    fun encodeShareCode(
        identityManager: IdentityManager,
        pushRegistration: PushRegistration?,
    ): String = encodeIdentity(identityManager, null, pushRegistration)

    /** Name-less identity payload as the byte-exact ISO-8859-1 string to put inside the QR code. */
    fun encodeIdentityForQr(
        identityManager: IdentityManager,
        pushRegistration: PushRegistration?,
    ): String {
        val bytes = encodeIdentityBytes(
            identityManager.addressName,
            identityManager.store.identityKeyPair.publicKey.serialize(),
            null,
            pushRegistration,
        )
        return String(bytes, QR_CHARSET)
    }

    /** Inverse of [encodeIdentityForQr]; parses the QR's ISO-8859-1 string text. */
    fun decodeIdentityFromQr(scanned: String): PairingIdentity =
        decodeIdentityBytes(scanned.toByteArray(QR_CHARSET))

    fun encodeIdentityForNfc(
        identityManager: IdentityManager,
        pushRegistration: PushRegistration?,
    ): ByteArray = encodeIdentityBytes(
        identityManager.addressName,
        identityManager.store.identityKeyPair.publicKey.serialize(),
        null,
        pushRegistration,
    )

    fun decodeIdentityFromNfc(bytes: ByteArray): PairingIdentity =
        decodeIdentityBytes(bytes)

    /**
     * Drops identity.displayName even when it is set, so a re-shared QR code never carries a name.
     */
    fun encodeIdentityForQr(identity: PairingIdentity): String {
        val bytes = encodeIdentityBytes(
            identity.addressName,
            identity.identityKey.serialize(),
            displayName = null,
            identity.pushRegistration,
        )
        return String(bytes, QR_CHARSET)
    }

    /**
     * Keeps the display name, unlike the QR overload above.
     */
    fun encodeIdentityBinary(identity: PairingIdentity): ByteArray =
        encodeIdentityBytes(
            identity.addressName,
            identity.identityKey.serialize(),
            identity.displayName,
            identity.pushRegistration,
        )

    fun decodeIdentityBinary(bytes: ByteArray): PairingIdentity =
        decodeIdentityBytes(bytes)

    private fun encodeIdentityBytes(
        addressName: String,
        identityKeyBytes: ByteArray,
        displayName: String?,
        pushRegistration: PushRegistration?,
    ): ByteArray {
        return ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { d ->
                d.writeByte(FORMAT_VERSION)
                // UUID.fromString throws for any addressName that is not a UUID. Decoding rebuilds
                // the name with UUID.toString, which yields the lowercase canonical form.
                val uuid = UUID.fromString(addressName)
                d.writeLong(uuid.mostSignificantBits)
                d.writeLong(uuid.leastSignificantBits)
                // Any failure here discards the partly written buffer, because the exception
                // leaves the use block before toByteArray runs.
                require(identityKeyBytes.size == IDENTITY_KEY_SIZE) {
                    "Unexpected identity key size ${identityKeyBytes.size}"
                }
                d.write(identityKeyBytes)
                val nameBytes = (displayName ?: "").toByteArray(Charsets.UTF_8)
                // The length is stored in one unsigned byte, so a name over 255 UTF-8 bytes is
                // cut. For example, 100 three-byte characters (300 bytes) are cut to 85 characters
                // (255 bytes).
                val clamped = if (nameBytes.size > 255) {
                    truncateUtf8(displayName ?: "", 255)
                } else {
                    nameBytes
                }
                d.writeByte(clamped.size)
                d.write(clamped)

                // With no registration, only the type byte follows the name, and the decoder stops
                // reading there.
                if (pushRegistration == null) {
                    d.writeByte(PUSH_NONE)
                } else {
                    val (pushType, endpointBytes) = compactEndpoint(pushRegistration.endpoint)
                    d.writeByte(pushType)
                    // writeShort keeps the low 16 bits and the decoder reads an unsigned short, so
                    // only endpoints of up to 65535 bytes round-trip.
                    d.writeShort(endpointBytes.size)
                    d.write(endpointBytes)
                    // The decoder reads back EcPoint.COMPRESSED_SIZE bytes with no length prefix,
                    // so the compressed key must be exactly that long.
                    d.write(EcPoint.compress(pushRegistration.pubKey.base64UrlDecode()))
                    val authBytes = pushRegistration.auth.base64UrlDecode()
                    // Auth has no length prefix either; the decoder always reads AUTH_SIZE bytes.
                    require(authBytes.size == AUTH_SIZE) { "Unexpected push auth size ${authBytes.size}" }
                    d.write(authBytes)
                }
            }
        }.toByteArray()
    }

    private fun decodeIdentityBytes(bytes: ByteArray): PairingIdentity =
        DataInputStream(ByteArrayInputStream(bytes)).use { d ->
            val version = d.readUnsignedByte()
            // The version is checked before any further read, so a code in another format fails
            // before its body is parsed.
            if (version != FORMAT_VERSION) throw UnsupportedPairingCodeException()
            // Kotlin evaluates arguments left to right, so the most significant half is read
            // first, as it was written.
            val addressName = UUID(d.readLong(), d.readLong()).toString()
            val raw = ByteArray(IDENTITY_KEY_SIZE)
            d.readFully(raw)
            val identityKey = IdentityKey(raw)
            // readFully throws EOFException when the input ends before the declared length.
            val nameBytes = ByteArray(d.readUnsignedByte())
            d.readFully(nameBytes)
            val nameText = String(nameBytes, Charsets.UTF_8)
            // A whitespace-only name also becomes null, matching the empty name that a null
            // encodes to.
            val displayName = if (nameText.isBlank()) null else nameText

            val pushType = d.readUnsignedByte()
            val pushRegistration = if (pushType == PUSH_NONE) {
                null
            } else {
                // The endpoint, point and auth are read in the order they were written. An unknown
                // push type fails only in expandEndpoint, after all three are read.
                val endpointBytes = ByteArray(d.readUnsignedShort())
                d.readFully(endpointBytes)
                val compressedPoint = ByteArray(EcPoint.COMPRESSED_SIZE)
                d.readFully(compressedPoint)
                val pub = EcPoint.decompress(compressedPoint)
                val authBytes = ByteArray(AUTH_SIZE)
                d.readFully(authBytes)
                PushRegistration(
                    endpoint = expandEndpoint(pushType, endpointBytes),
                    pubKey = pub.base64UrlEncode(),
                    auth = authBytes.base64UrlEncode(),
                )
            }

            PairingIdentity(
                addressName = addressName,
                identityKey = identityKey,
                displayName = displayName,
                pushRegistration = pushRegistration,
            )
        }

    /** Compact an endpoint when possible by stripping its well-known prefix. */
    private fun compactEndpoint(endpoint: String): Pair<Int, ByteArray> {
        // A Mozilla endpoint is compacted only when its tail decodes and re-encodes to exactly the
        // same text, so expandEndpoint can rebuild it. If decoding throws or the text differs, the
        // endpoint falls through to the later branches.
        if (endpoint.startsWith(MOZILLA_PREFIX)) {
            val tail = endpoint.removePrefix(MOZILLA_PREFIX)
            val decoded = runCatching { tail.base64UrlDecode() }.getOrNull()
            if (decoded != null && decoded.base64UrlEncode() == tail) {
                return PUSH_MOZILLA to decoded
            }
        }
        if (endpoint.startsWith(NTFY_PREFIX)) {
            return PUSH_NTFY to endpoint.removePrefix(NTFY_PREFIX).toByteArray(Charsets.UTF_8)
        }
        // Any other endpoint is stored in full, as UTF-8 under type 255.
        return PUSH_URL to endpoint.toByteArray(Charsets.UTF_8)
    }

    private fun expandEndpoint(pushType: Int, bytes: ByteArray): String =
        when (pushType) {
            // Re-encoding restores the original tail, because compactEndpoint accepted only tails
            // that round-trip.
            PUSH_MOZILLA -> MOZILLA_PREFIX + bytes.base64UrlEncode()
            PUSH_NTFY -> NTFY_PREFIX + bytes.toString(Charsets.UTF_8)
            PUSH_URL -> bytes.toString(Charsets.UTF_8)
            else -> throw UnsupportedPairingCodeException()
        }

    /** Back off by characters until the UTF-8 encoding fits the byte budget. */
    private fun truncateUtf8(text: String, maxBytes: Int): ByteArray {
        // Starts from the whole string and drops one char at a time until the bytes fit. Length 0
        // yields an empty array, so the loop always ends for a budget of 0 or more.
        var length = text.length
        while (true) {
            // Ending after a high surrogate would split a pair; the lone half would encode as a
            // replacement byte instead of the character, so it is dropped too.
            if (length > 0 && text[length - 1].isHighSurrogate()) { length--; continue }
            val candidate = text.substring(0, length).toByteArray(Charsets.UTF_8)
            if (candidate.size <= maxBytes) return candidate
            length--
        }
    }

    private fun String.base64UrlDecode(): ByteArray = Base64Url.decode(this)

    private fun ByteArray.base64UrlEncode(): String = Base64Url.encode(this)

    /**
     * These calls resolve to the private writeBytes(ByteArray) below, not DataOutputStream's
     * member writeBytes(String), because the argument is a ByteArray. The field order must match
     * decodeBundle exactly.
     */
    fun encodeBundle(bundle: PreKeyBundle): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { d ->
                d.writeInt(bundle.registrationId)
                d.writeInt(bundle.deviceId)
                d.writeBytes(bundle.identityKey.serialize())
                d.writeInt(bundle.preKeyId)
                // An absent one-time prekey is written as an empty byte field
                d.writeBytes(bundle.preKey?.serialize() ?: ByteArray(0))
                d.writeInt(bundle.signedPreKeyId)
                d.writeBytes(bundle.signedPreKey.serialize())
                d.writeBytes(bundle.signedPreKeySignature)
                d.writeInt(bundle.kyberPreKeyId)
                d.writeBytes(bundle.kyberPreKey.serialize())
                d.writeBytes(bundle.kyberPreKeySignature)
            }
        }.toByteArray()

    /**
     * Truncated input throws EOFException. A negative length prefix fails when the array is
     * allocated.
     */
    @Throws(Exception::class)
    fun decodeBundle(bytes: ByteArray): PreKeyBundle =
        DataInputStream(ByteArrayInputStream(bytes)).use { d ->
            val registrationId = d.readInt()
            val deviceId = d.readInt()
            val identityKey = IdentityKey(d.readBytes())
            val preKeyId = d.readInt()
            val preKeyBytes = d.readBytes()
            // An empty field is the encoder's marker for a missing one-time prekey.
            val preKey = if (preKeyBytes.isEmpty()) null else ECPublicKey(preKeyBytes)
            val signedPreKeyId = d.readInt()
            val signedPreKey = ECPublicKey(d.readBytes())
            val signedPreKeySignature = d.readBytes()
            val kyberPreKeyId = d.readInt()
            val kyberPreKey = KEMPublicKey(d.readBytes())
            val kyberPreKeySignature = d.readBytes()
            PreKeyBundle(
                registrationId,
                deviceId,
                // Without a one-time prekey its id is -1
                if (preKey == null) -1 else preKeyId,
                preKey,
                signedPreKeyId,
                signedPreKey,
                signedPreKeySignature,
                identityKey,
                kyberPreKeyId,
                kyberPreKey,
                kyberPreKeySignature,
            )
        }

    @Throws(IOException::class)
    private fun DataOutputStream.writeBytes(bytes: ByteArray) {
        // The length prefix is a 4-byte big-endian int, so empty fields still take 4 bytes.
        writeInt(bytes.size); write(bytes)
    }

    /**
     * DataInputStream is a more specific receiver than the stdlib InputStream.readBytes(), so
     * calls in this object use this length-prefixed reader.
     */
    @Throws(IOException::class)
    private fun DataInputStream.readBytes(): ByteArray =
        ByteArray(readInt()).also { readFully(it) }
}
