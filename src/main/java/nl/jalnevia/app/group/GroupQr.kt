package nl.jalnevia.app.group

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity

/**
 * Binary group code, carried in a QR as Latin-1 text. The code carries the
 * group's shared secret, so it must be handled like a password.
 */
object GroupQr {
    private const val MAGIC = 0x47 // 'G'
    private const val VERSION = 1

    data class Content(
        val groupId: String,
        val secretHex: String,
        val groupName: String,
        val member: PairingIdentity,
    )

    /**
     * Latin-1 maps each byte 0–255 to one char and back, so the binary survives the text round
     * trip.
     */
    fun encodeForQr(content: Content): String =
        String(encode(content), StandardCharsets.ISO_8859_1)

    fun decodeFromQr(scanned: String): Content =
        decode(scanned.toByteArray(StandardCharsets.ISO_8859_1))

    fun isGroupQr(scanned: String): Boolean =
        isGroupQr(scanned.toByteArray(StandardCharsets.ISO_8859_1))

    fun encode(content: Content): ByteArray = ByteArrayOutputStream().also { buffer ->
        DataOutputStream(buffer).use { out ->
            out.writeByte(MAGIC)
            out.writeByte(VERSION)
            // decode reads exactly 16 bytes each for id and secret, so both must be 32 hex chars.
            out.write(hexToBytes(content.groupId))
            out.write(hexToBytes(content.secretHex))
            val nameBytes = content.groupName.toByteArray(StandardCharsets.UTF_8)
            // Keeps the name length within the single length byte. For example, 25 three-byte
            // chars (75 bytes) become 20 chars (60 bytes).
            val clamped = if (nameBytes.size > 60) truncate(content.groupName, 60) else nameBytes
            out.writeByte(clamped.size)
            out.write(clamped)
            // The member's display name is cleared, so it is never written into the code.
            out.write(PairingCodec.encodeIdentityBinary(content.member.copy(displayName = null)))
        }
    }.toByteArray()

    /**
     * Only checks the magic byte; decode also checks the version.
     */
    fun isGroupQr(bytes: ByteArray): Boolean = bytes.size > 2 && bytes[0] == MAGIC.toByte()

    fun decode(bytes: ByteArray): Content = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        require(input.readUnsignedByte() == MAGIC && input.readUnsignedByte() == VERSION) {
            "Not a group code"
        }
        val groupId = bytesToHex(ByteArray(16).also { input.readFully(it) })
        val secretHex = bytesToHex(ByteArray(16).also { input.readFully(it) })
        // The unsigned length byte allows 0–255, though encode writes at most 60.
        val name = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            .toString(StandardCharsets.UTF_8)
        // The rest of the stream is the member identity.
        val memberBytes = input.readBytes()
        Content(groupId, secretHex, name, PairingCodec.decodeIdentityBinary(memberBytes))
    }

    /** Drops characters from the end until the UTF-8 encoding fits in [maxBytes]. */
    private fun truncate(text: String, maxBytes: Int): ByteArray {
        var chars = text.length
        while (true) {
            val candidate = text.substring(0, chars).toByteArray(StandardCharsets.UTF_8)
            // Ends at the latest at zero chars, whose empty encoding always fits.
            if (candidate.size <= maxBytes && !(chars > 0 && text[chars - 1].isHighSurrogate())) return text.substring(0, chars)
                .toByteArray(StandardCharsets.UTF_8)
            chars--
        }
    }
}
