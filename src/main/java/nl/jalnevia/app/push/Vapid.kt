package nl.jalnevia.app.push

import java.math.BigInteger
import java.net.URL
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import nl.jalnevia.app.crypto.Base64Url

/**
 * VAPID identity. A P-256 application-server key is sent as a VAPID `Authorization` header.
 * The scalar is HKDF-derived from the identity public key, so it is stable for the same identity.
 */
object Vapid {

    private const val INFO = "JalneVia VAPID 1"
    private const val SUBJECT = "https://push.example"
    private const val EXPIRY_SECONDS = 12 * 60 * 60L

    /** The stable P-256 private scalar for [identityPublicKey], in [1, n-1]. */
    fun privateScalar(identityPublicKey: ByteArray): BigInteger {
        // HKDF-SHA256(salt = 32 zero bytes, IKM = identityPublicKey, info, 48 bytes) -> reduce mod (n-1) + 1.
        val okm = hkdfSha256(identityPublicKey, INFO.toByteArray(Charsets.UTF_8), 48)
        return BigInteger(1, okm).mod(P256.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
    }

    /** The 65-byte uncompressed application-server public key (04||X||Y). */
    fun publicKey(identityPublicKey: ByteArray): ByteArray =
        P256.publicKey(privateScalar(identityPublicKey))

    /**
     * The `Authorization: vapid t=<jwt>, k=<base64url(pubkey)>` header value for a POST to
     * [endpoint]. The JWT is ES256-signed with the derived key.
     */
    fun authorization(endpoint: String, identityPublicKey: ByteArray, nowMillis: Long = System.currentTimeMillis()): String {
        val d = privateScalar(identityPublicKey)
        val url = URL(endpoint)
        val aud = "${url.protocol}://${url.host}${if (url.port != -1) ":${url.port}" else ""}"
        val exp = nowMillis / 1000 + EXPIRY_SECONDS

        val header = """{"typ":"JWT","alg":"ES256"}"""
        val claims = """{"aud":"$aud","exp":$exp,"sub":"$SUBJECT"}"""
        val signingInput = "${Base64Url.encode(header.toByteArray(Charsets.UTF_8))}." +
            Base64Url.encode(claims.toByteArray(Charsets.UTF_8))

        val key = KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(d, P256.params))
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(signingInput.toByteArray(Charsets.UTF_8))
        }.sign()
        val jwt = "$signingInput.${Base64Url.encode(derToRaw(sig))}"

        return "vapid t=$jwt, k=${Base64Url.encode(P256.publicKey(d))}"
    }

    // HKDF-SHA256 extract-then-expand with a 32-zero-byte salt.
    private fun hkdfSha256(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        val prk = mac.run {
            init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
            doFinal(ikm)
        }
        val out = ByteArray(length)
        var t = ByteArray(0)
        var pos = 0
        var counter = 1
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        while (pos < length) {
            mac.update(t)
            mac.update(info)
            mac.update(counter.toByte())
            t = mac.doFinal()
            val take = minOf(t.size, length - pos)
            System.arraycopy(t, 0, out, pos, take)
            pos += take
            counter++
        }
        return out
    }

    /** Converts an ASN.1 DER ECDSA signature to the fixed 64-byte raw (r||s) form a JWT needs. */
    private fun derToRaw(der: ByteArray): ByteArray {
        var offset = 2 // skip SEQUENCE tag + length
        fun readInt(): ByteArray {
            check(der[offset] == 0x02.toByte()) { "bad DER" }
            val len = der[offset + 1].toInt()
            val value = der.copyOfRange(offset + 2, offset + 2 + len)
            offset += 2 + len
            return value.dropWhile { it == 0.toByte() }.toByteArray()
        }
        val r = readInt()
        val s = readInt()
        fun pad(b: ByteArray) = ByteArray(32 - b.size) + b
        return pad(r) + pad(s)
    }

    /** NIST P-256 (secp256r1) group operations for the public-key derivation. */
    private object P256 {
        val p = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
        val n = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)
        private val a = p.subtract(BigInteger.valueOf(3))
        private val gx = BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16)
        private val gy = BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)
        val params: ECParameterSpec = AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec("secp256r1"))
            getParameterSpec(ECParameterSpec::class.java)
        }

        fun publicKey(d: BigInteger): ByteArray {
            // Double-and-add scalar multiplication over affine points (infinity = null).
            var result: Pair<BigInteger, BigInteger>? = null
            var addend: Pair<BigInteger, BigInteger>? = gx to gy
            for (i in 0 until d.bitLength()) {
                if (d.testBit(i)) result = add(result, addend)
                addend = add(addend, addend)
            }
            val (x, y) = requireNotNull(result)
            return byteArrayOf(0x04) + fixed(x) + fixed(y)
        }

        private fun add(p1: Pair<BigInteger, BigInteger>?, p2: Pair<BigInteger, BigInteger>?): Pair<BigInteger, BigInteger>? {
            if (p1 == null) return p2
            if (p2 == null) return p1
            val (x1, y1) = p1; val (x2, y2) = p2
            if (x1 == x2) {
                if ((y1 + y2).mod(p) == BigInteger.ZERO) return null // P + (-P) = infinity
                val slope = BigInteger.valueOf(3).times(x1).times(x1).plus(a)
                    .times(BigInteger.valueOf(2).times(y1).modInverse(p))
                val l = slope.mod(p)
                val x3 = (l * l - x1 - x2).mod(p)
                val y3 = (l * (x1 - x3) - y1).mod(p)
                return x3 to y3
            }
            val slope = (y2 - y1).times((x2 - x1).modInverse(p))
            val l = slope.mod(p)
            val x3 = (l * l - x1 - x2).mod(p)
            val y3 = (l * (x1 - x3) - y1).mod(p)
            return x3 to y3
        }

        private fun fixed(v: BigInteger): ByteArray {
            val raw = v.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            return ByteArray(32 - raw.size) + raw
        }
    }
}
