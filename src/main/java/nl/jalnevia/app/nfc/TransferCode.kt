package nl.jalnevia.app.nfc

import java.security.SecureRandom

/**
 * The encoding of a transfer handoff.
 *
 * A frame is: a magic tag, a version, the card's role (1 = it sends the handoff,
 * 2 = it receives one), and the peer's material.
 *
 * Version 1 carries only the pairing code. Version 2 (QR) carries a 16-byte
 * transfer secret before the pairing code.
 */
object TransferCode {
    private val MAGIC = byteArrayOf(0x4A, 0x56, 0x54, 0x52)
    private const val VERSION_NFC: Byte = 1
    private const val VERSION_QR: Byte = 2
    const val SECRET_BYTES = 16

    enum class Role(val wire: Byte) { SEND(1), RECEIVE(2) }

    fun encode(role: Role, pairingCode: ByteArray): ByteArray =
        MAGIC + byteArrayOf(VERSION_NFC, role.wire) + pairingCode

    fun encodeQr(role: Role, secret: ByteArray, pairingCode: ByteArray): ByteArray {
        require(secret.size == SECRET_BYTES) { "A transfer secret is $SECRET_BYTES bytes" }
        return MAGIC + byteArrayOf(VERSION_QR, role.wire) + secret + pairingCode
    }

    /** A fresh random transfer secret. */
    fun newSecret(): ByteArray = ByteArray(SECRET_BYTES).also { SecureRandom().nextBytes(it) }

    class Decoded(val version: Int, val role: Role, val secret: ByteArray?, val pairingCode: ByteArray)

    /** Null if this is not a transfer frame at all. */
    fun decode(bytes: ByteArray): Decoded? {
        if (bytes.size <= MAGIC.size + 2 || !bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        val role = Role.entries.firstOrNull { it.wire == bytes[MAGIC.size + 1] } ?: return null
        val material = MAGIC.size + 2
        return when (bytes[MAGIC.size]) {
            VERSION_NFC -> Decoded(1, role, null, bytes.copyOfRange(material, bytes.size))
            VERSION_QR -> {
                val splitAt = material + SECRET_BYTES
                if (bytes.size <= splitAt) return null
                Decoded(2, role,
                    bytes.copyOfRange(material, splitAt),
                    bytes.copyOfRange(splitAt, bytes.size))
            }
            else -> null
        }
    }
}
