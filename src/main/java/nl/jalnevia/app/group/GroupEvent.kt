/*
 * Defines a signed, versioned binary format for group events, along with the hex, UUID and
 * length-prefixed helpers it uses. create encodes a typed Body and prepends a header with a fresh
 * random event id. It signs those header and body bytes with the author's private key, then
 * re-parses the result, so a created event passes the same checks as a received one. parse splits
 * wire bytes into fields and keeps the original bytes in raw, which verify uses to check the
 * signature against the author's identity key. bodyAs decodes the body only when called, so a
 * caller parses, verifies and then decodes.
 */
package nl.jalnevia.app.group

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPrivateKey

/**
 * One shared generator backs every id made by newId.
 */
private val random = SecureRandom()

/**
 * 16 random bytes become 32 lowercase hex characters, which create writes back as the 16-byte
 * event id.
 */
fun newId(): String = bytesToHex(ByteArray(16).also { random.nextBytes(it) })

/**
 * Each byte gives exactly two lowercase digits, negatives included: byte -1 formats as "ff", so 16
 * bytes yield 32 characters.
 */
fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun hexToBytes(hex: String): ByteArray {
    require(hex.length % 2 == 0) { "Odd hex length" }
    // Each pair of characters is parsed in base 16 and narrowed to a byte: "0aff" gives 0x0a and
    // 0xff, stored as -1; a non-hex character makes toInt throw NumberFormatException.
    return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

// Length-prefixed byte fields.
fun writeBytes(d: DataOutputStream, bytes: ByteArray) { d.writeInt(bytes.size); d.write(bytes) }
fun readBytes(d: DataInputStream, max: Int = 1_000_000): ByteArray {
    // The length is checked before allocating, so a negative or oversized prefix fails with
    // IllegalArgumentException instead of requesting a huge array.
    val len = d.readInt(); require(len in 0..max) { "Field too large" }
    return ByteArray(len).also { d.readFully(it) }
}
fun writeUuid(d: DataOutputStream, uuid: String) {
    // The UUID is stored as two 8-byte longs, 16 bytes in all; a string that is not a UUID makes
    // fromString throw.
    val u = java.util.UUID.fromString(uuid); d.writeLong(u.mostSignificantBits); d.writeLong(u.leastSignificantBits)
}
/**
 * Reads the same 16 bytes back and returns canonical lowercase UUID text, which may differ in case
 * from the string that was written.
 */
fun readUuid(d: DataInputStream): String = java.util.UUID(d.readLong(), d.readLong()).toString()

/**
 * A signed group event. The author's signature covers every wire byte before it.
 *
 * Wire (VERSION 1, big-endian — DataOutputStream):
 * 0x01 · eventId(16) · groupId(16) · author(UUID) · seq(u64) · timestamp(u64) ·
 * type(u8) · bodyLen(u32) · body · signature(64)
 */
class GroupEvent private constructor(
    /** Hex event id, freshly generated when the event is created. */
    val eventId: String,
    /** Hex group id (16 bytes on the wire). */
    val groupId: String,
    val author: String,
    val seq: Long,
    val timestamp: Long,
    val type: Int,
    val body: ByteArray,
    val signature: ByteArray,
    /** The full wire bytes, signature included. */
    val raw: ByteArray,
) {
    /** Whether this is a state event; Message and Presence are not. */
    val isState: Boolean get() = type < TYPE_MESSAGE

    // The signed part is every byte except the trailing 64-byte signature; any exception from the
    // key or the check becomes false instead of propagating.
    fun verify(authorKey: IdentityKey): Boolean = runCatching {
        authorKey.publicKey.verifySignature(raw.copyOfRange(0, raw.size - SIGNATURE_SIZE), signature)
    }.getOrDefault(false)

    // Decodes on each call, so an unknown type or a body shorter than its layout throws here, not
    // in parse.
    fun bodyAs(): Body = Body.decode(type, body)

    sealed class Body(val type: Int) {
        /** The founding event: the creator's identity and the initial settings. */
        data class Create(val creator: PairingIdentity, val settings: GroupSettings) : Body(TYPE_CREATE)

        /** A new settings head under [adminEpoch]. */
        data class Settings(val adminEpoch: Int, val settings: GroupSettings) : Body(TYPE_SETTINGS)

        /** Group picture as JPEG bytes. */
        class Picture(val adminEpoch: Int, val jpeg: ByteArray) : Body(TYPE_PICTURE)

        /** Admission of [member], referring to the settings event [viaSettingsEventId]. */
        data class Admit(
            val adminEpoch: Int,
            val member: PairingIdentity,
            val viaSettingsEventId: String,
        ) : Body(TYPE_ADMIT)

        /** Removal of [target] for [reason]. */
        data class Remove(
            val adminEpoch: Int,
            val target: String,
            /** The member's admission event being revoked. */
            val admissionEventId: String,
            val reason: RemoveReason,
        ) : Body(TYPE_REMOVE)

        /** Passes the admin seat to [newAdmin]. */
        data class Handover(val adminEpoch: Int, val newAdmin: String) : Body(TYPE_HANDOVER)

        /** Dissolution of the group. */
        data class Delete(val adminEpoch: Int) : Body(TYPE_DELETE)

        /** A text message, UTF-8 on the wire. */
        data class Message(val text: String) : Body(TYPE_MESSAGE)

        /** Keepalive; carries no body bytes. */
        data object Presence : Body(TYPE_PRESENCE)

        // The encoding carries no type tag; the type travels in the event header, and decode needs
        // it to pick the layout.
        fun encode(): ByteArray = ByteArrayOutputStream().also { bos ->
            DataOutputStream(bos).use { o ->
                when (this) {
                    is Create -> {
                        // The identity is length-prefixed because the settings follow it in the
                        // same stream.
                        writeBytes(o, PairingCodec.encodeIdentityBinary(creator))
                        settings.write(o)
                    }
                    is Settings -> {
                        o.writeInt(adminEpoch)
                        settings.write(o)
                    }
                    is Picture -> {
                        o.writeInt(adminEpoch)
                        // The JPEG is written without a length, so it must be the last field;
                        // decode takes the rest of the stream.
                        o.write(jpeg)
                    }
                    is Admit -> {
                        o.writeInt(adminEpoch)
                        writeBytes(o, PairingCodec.encodeIdentityBinary(member))
                        // writeUTF uses modified UTF-8 behind a 2-byte length, so each string
                        // field is limited to 65535 encoded bytes, and a longer one throws.
                        o.writeUTF(viaSettingsEventId)
                    }
                    is Remove -> {
                        o.writeInt(adminEpoch)
                        o.writeUTF(target)
                        o.writeUTF(admissionEventId)
                        // Only the low 8 bits of the reason's wire value are written.
                        o.writeByte(reason.wire.toInt())
                    }
                    is Handover -> {
                        o.writeInt(adminEpoch)
                        o.writeUTF(newAdmin)
                    }
                    is Delete -> o.writeInt(adminEpoch)
                    is Message -> o.write(text.toByteArray(Charsets.UTF_8))
                    // Presence writes nothing, giving a zero-length body.
                    Presence -> Unit
                }
            }
        }.toByteArray()

        companion object {
            // Field order here must mirror encode exactly; readInt and readUTF throw EOFException
            // when the bytes run out before the layout for type is complete.
            fun decode(type: Int, bytes: ByteArray): Body =
                DataInputStream(ByteArrayInputStream(bytes)).use { s ->
                    when (type) {
                        TYPE_CREATE -> Create(
                            PairingCodec.decodeIdentityBinary(readBytes(s)),
                            GroupSettings.read(s),
                        )
                        TYPE_SETTINGS -> Settings(s.readInt(), GroupSettings.read(s))
                        // This readBytes is the stream extension that takes everything left, not
                        // the length-prefixed helper above; Message reads its text the same way.
                        TYPE_PICTURE -> Picture(s.readInt(), s.readBytes())
                        TYPE_ADMIT -> Admit(
                            s.readInt(),
                            PairingCodec.decodeIdentityBinary(readBytes(s)),
                            s.readUTF(),
                        )
                        TYPE_REMOVE -> Remove(
                            s.readInt(), s.readUTF(), s.readUTF(),
                            RemoveReason.fromWire(s.readByte()),
                        )
                        TYPE_HANDOVER -> Handover(s.readInt(), s.readUTF())
                        TYPE_DELETE -> Delete(s.readInt())
                        TYPE_MESSAGE -> Message(String(s.readBytes(), Charsets.UTF_8))
                        TYPE_PRESENCE -> Presence
                        else -> throw IllegalArgumentException("Unknown group event type $type")
                    }
                }
        }
    }

    companion object {
        private const val VERSION = 1

        /**
         * Values below TYPE_MESSAGE count as state events in isState, and each type must fit in
         * the one unsigned header byte.
         */
        const val TYPE_CREATE = 1
        const val TYPE_SETTINGS = 2
        const val TYPE_PICTURE = 3
        const val TYPE_ADMIT = 4
        const val TYPE_REMOVE = 5
        const val TYPE_HANDOVER = 6
        const val TYPE_DELETE = 7
        const val TYPE_MESSAGE = 10
        const val TYPE_PRESENCE = 11

        /**
         * parse expects exactly this many bytes after the body and nothing after them.
         */
        private const val SIGNATURE_SIZE = 64
        /** Upper bound on the body length accepted by [parse]. */
        private const val MAX_BODY = 200_000

        fun create(
            groupId: String,
            author: String,
            seq: Long,
            timestamp: Long,
            body: Body,
            signingKey: ECPrivateKey,
        ): GroupEvent {
            val bodyBytes = body.encode()
            val head = ByteArrayOutputStream().also { bos ->
                DataOutputStream(bos).use { o ->
                    o.writeByte(VERSION)
                    // A new random id on each call, so creating the same content twice gives two
                    // distinct events.
                    o.write(hexToBytes(newId()))
                    // parse reads back exactly 16 bytes, so groupId must be 32 hex characters for
                    // the fields after it to line up.
                    o.write(hexToBytes(groupId))
                    writeUuid(o, author)
                    o.writeLong(seq)
                    o.writeLong(timestamp)
                    o.writeByte(body.type)
                    // A body longer than MAX_BODY is still written here, but the parse at the end
                    // of this method rejects it.
                    o.writeInt(bodyBytes.size)
                    o.write(bodyBytes)
                }
            }.toByteArray()
            // The signature covers the whole head; re-parsing the concatenation runs the version,
            // size and trailing-byte checks on the new event and fills raw with the exact signed
            // bytes.
            return parse(head + signingKey.calculateSignature(head))
        }

        /**
         * Header fields are read at fixed widths in wire order; input that ends early throws
         * EOFException from readFully or readLong.
         */
        fun parse(raw: ByteArray): GroupEvent =
            DataInputStream(ByteArrayInputStream(raw)).use { ins ->
                require(ins.readUnsignedByte() == VERSION) { "Unknown group event version" }
                val id = bytesToHex(ByteArray(16).also { ins.readFully(it) })
                val groupId = bytesToHex(ByteArray(16).also { ins.readFully(it) })
                val author = readUuid(ins)
                val seq = ins.readLong()
                val timestamp = ins.readLong()
                val type = ins.readUnsignedByte()
                val bodyLen = ins.readInt()
                // Checked before allocating, so a negative length or one above 200,000 fails here.
                require(bodyLen in 0..MAX_BODY) { "Group event body too large" }
                val body = ByteArray(bodyLen).also { ins.readFully(it) }
                val signature = ByteArray(SIGNATURE_SIZE).also { ins.readFully(it) }
                // Extra bytes after the signature are refused, so nothing can be appended to a
                // signed event without parse failing.
                require(ins.available() == 0) { "Trailing bytes after a group event" }
                GroupEvent(id, groupId, author, seq, timestamp, type, body, signature, raw)
            }
    }
}

