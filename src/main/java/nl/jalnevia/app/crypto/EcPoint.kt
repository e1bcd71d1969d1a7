package nl.jalnevia.app.crypto

import java.math.BigInteger

/**
 * P-256 point helper: compression, and decompression (point recovery from the
 * x-coordinate by modular sqrt, p ≡ 3 mod 4) between the compressed form
 * (33 bytes) and the uncompressed form (65 bytes).
 */
object EcPoint {
    const val COMPRESSED_SIZE = 33
    private const val UNCOMPRESSED_SIZE = 65
    private const val COORDINATE_SIZE = 32

    // P-256 (secp256r1) domain parameters.
    private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val THREE = BigInteger.valueOf(3)

    /** Uncompressed (65, 0x04-prefixed) → compressed (33, 0x02/0x03-prefixed). */
    fun compress(uncompressed: ByteArray): ByteArray {
        require(uncompressed.size == UNCOMPRESSED_SIZE && uncompressed[0] == 0x04.toByte()) {
            "Not an uncompressed P-256 point"
        }
        val y = BigInteger(1, uncompressed.copyOfRange(1 + COORDINATE_SIZE, UNCOMPRESSED_SIZE))
        // Only y's parity survives compression: 0x03 for odd, 0x02 for even; x is kept as is.
        val prefix = if (y.testBit(0)) 0x03.toByte() else 0x02.toByte()
        return byteArrayOf(prefix) + uncompressed.copyOfRange(1, 1 + COORDINATE_SIZE)
    }

    /** Compressed (33, 0x02/0x03-prefixed) → uncompressed (65, 0x04-prefixed). */
    fun decompress(compressed: ByteArray): ByteArray {
        require(
            compressed.size == COMPRESSED_SIZE &&
                (compressed[0] == 0x02.toByte() || compressed[0] == 0x03.toByte()),
        ) { "Not a compressed P-256 point" }
        val x = BigInteger(1, compressed.copyOfRange(1, COMPRESSED_SIZE))
        // y² = x³ − 3x + b (mod p)
        val ySquared = x.pow(3).subtract(x.multiply(THREE)).add(B).mod(P)
        // sqrt via p ≡ 3 mod 4: y = ySquared^((p+1)/4)
        val exponent = P.add(BigInteger.ONE).shiftRight(2)
        var y = ySquared.modPow(exponent, P)
        // If ySquared has no square root mod p, x is not on the curve, and this throws.
        require(y.multiply(y).mod(P) == ySquared) { "Point is not on the P-256 curve" }
        val wantOdd = compressed[0] == 0x03.toByte()
        // y and p − y both square to ySquared; p is odd, so they differ in parity and the prefix
        // picks one.
        if (y.testBit(0) != wantOdd) y = P.subtract(y)
        return byteArrayOf(0x04) + fixedLength(x) + fixedLength(y)
    }

    /** BigInteger magnitude padded/trimmed to exactly one coordinate. */
    private fun fixedLength(value: BigInteger): ByteArray {
        // toByteArray is two's complement: a set top bit adds a 0x00 sign byte (33 bytes), and
        // small values give fewer than 32.
        val minimal = value.toByteArray()
        return when {
            minimal.size == COORDINATE_SIZE -> minimal
            // Keeps the low 32 bytes, dropping the sign byte.
            minimal.size > COORDINATE_SIZE -> minimal.copyOfRange(minimal.size - COORDINATE_SIZE, minimal.size)
            else -> ByteArray(COORDINATE_SIZE - minimal.size) + minimal
        }
    }
}
