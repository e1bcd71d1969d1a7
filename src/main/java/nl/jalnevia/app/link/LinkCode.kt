package nl.jalnevia.app.link

/**
 * A link code: magic bytes, a version byte, the link secret and then the pairing code.
 */
object LinkCode {
    private val MAGIC = byteArrayOf(0x44, 0x57, 0x4C) // "DWL"
    private const val VERSION: Byte = 1
    const val SECRET_BYTES = 16

    /** The reply when a link code is given where it does not belong. */
    const val ELSEWHERE = "That's a code for linking a computer to this phone. Use it in " +
        "Settings \u2192 Linked computer \u2192 Link a computer."

    fun encode(secret: ByteArray, pairingCode: ByteArray): ByteArray {
        require(secret.size == SECRET_BYTES) { "A link secret is $SECRET_BYTES bytes" }
        return MAGIC + VERSION + secret + pairingCode
    }

    class Decoded(val secret: ByteArray, val pairingCode: ByteArray)

    fun decode(bytes: ByteArray): Decoded? {
        val offset = MAGIC.size + 1
        /**
         * There must be at least one pairing-code byte: 3 magic, 1 version and 16 secret bytes
         * make 20, so 20 bytes or fewer is rejected.
         */
        if (bytes.size <= offset + SECRET_BYTES) return null
        if (!bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        /**
         * Any other version byte makes the whole code unreadable.
         */
        if (bytes[MAGIC.size] != VERSION) return null
        return Decoded(
            bytes.copyOfRange(offset, offset + SECRET_BYTES),
            bytes.copyOfRange(offset + SECRET_BYTES, bytes.size)
        )
    }

    /** Whether these bytes decode as a link code. */
    fun isLinkCode(bytes: ByteArray) = decode(bytes) != null
}
