package nl.jalnevia.app.group

import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom

private val random = SecureRandom()

/**
 * 16 random bytes give 32 lowercase hex characters.
 */
fun newId(): String = bytesToHex(ByteArray(16).also { random.nextBytes(it) })

fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun hexToBytes(hex: String): ByteArray {
    // Odd lengths are rejected; non-hex pairs throw NumberFormatException from toInt(16).
    require(hex.length % 2 == 0) { "Odd hex length" }
    return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

// Length-prefixed byte fields.
fun writeBytes(d: DataOutputStream, bytes: ByteArray) { d.writeInt(bytes.size); d.write(bytes) }
fun readBytes(d: DataInputStream, max: Int = 1_000_000): ByteArray {
    // Checks the length before allocating, so a negative or corrupt prefix can't request a huge
    // array.
    val len = d.readInt(); require(len in 0..max) { "Field too large" }
    return ByteArray(len).also { d.readFully(it) }
}
fun writeUuid(d: DataOutputStream, uuid: String) {
    // Throws on a string that is not a UUID; always writes 16 bytes.
    val u = java.util.UUID.fromString(uuid); d.writeLong(u.mostSignificantBits); d.writeLong(u.leastSignificantBits)
}
fun readUuid(d: DataInputStream): String = java.util.UUID(d.readLong(), d.readLong()).toString()
