/*
 * Encrypts backup bytes under a key stretched from a PIN or password with Argon2id, using
 * AES-256-GCM, and reverses it. encrypt writes a 43-byte header holding the Argon2 cost, salt and
 * nonce, and authenticates it as AAD, so decrypt can rebuild the key from the file and the secret
 * alone. A DerivedKey from deriveNewKey can be passed to several encrypt calls, each with its own
 * nonce. decrypt and secretType both go through parse, which checks magic, version and cost bounds
 * before any Argon2 work is done.
 */
package nl.jalnevia.app.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import nl.jalnevia.app.data.SecretType
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Encryption format:
 *
 *   offset  size  field
 *   0       4     magic        "DWBK"
 *   4       1     version      0x01
 *   5       1     secretType   0 = PIN, 1 = password
 *   6       4     memoryKib    Argon2 memory cost
 *   10      4     passes       Argon2 iterations
 *   14      1     lanes        Argon2 parallelism
 *   15      16    salt         random
 *   31      12    nonce        random
 *   43      ...   ciphertext   AES-256-GCM (includes 16-byte tag)
 *
 * The header is authenticated as GCM AAD.
 */
object BackupCrypto {

    /**
     * The four leading bytes that parse compares before reading anything else.
     */
    private val MAGIC = byteArrayOf('D'.code.toByte(), 'W'.code.toByte(), 'B'.code.toByte(), 'K'.code.toByte())
    private const val FORMAT_VERSION: Byte = 0x01
    private const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12
    private const val KEY_BYTES = 32
    private const val TAG_BITS = 128

    // Argon2id cost parameters for newly derived keys.
    private const val MEMORY_KIB = 64 * 1024
    private const val PASSES = 3
    private const val LANES = 1

    /**
     * Raised when the GCM tag check fails, which happens for a wrong secret and for altered bytes
     * alike.
     */
    class WrongSecretException : Exception("Wrong PIN/password, or the file is damaged")
    /**
     * The message text is passed through as given, so callers can show it directly.
     */
    class NotABackupException(message: String) : Exception(message)

    /**
     * A key derived from the user's secret with Argon2, together with the
     * parameters and salt it was derived with.
     */
    class DerivedKey(
        val type: SecretType,
        val memoryKib: Int,
        val passes: Int,
        val lanes: Int,
        val salt: ByteArray,
        val key: ByteArray,
    )

    /** Run Argon2 once, with fresh parameters and a fresh salt. */
    fun deriveNewKey(type: SecretType, secret: String): DerivedKey {
        /**
         * A new salt on each call means the same secret yields a different key for every backup.
         */
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val key = deriveKey(secret, salt, MEMORY_KIB, PASSES, LANES)
        return DerivedKey(type, MEMORY_KIB, PASSES, LANES, salt, key)
    }

    fun encrypt(plaintext: ByteArray, type: SecretType, secret: String): ByteArray =
        encrypt(plaintext, deriveNewKey(type, secret))

    fun encrypt(plaintext: ByteArray, key: DerivedKey): ByteArray {
        // Each call draws its own nonce, so one DerivedKey can encrypt several files.
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }

        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { d ->
            d.write(MAGIC)
            d.writeByte(FORMAT_VERSION.toInt())
            // Any type other than PIN is written as 1, and parse reads any nonzero byte back as
            // PASSWORD.
            d.writeByte(if (key.type == SecretType.PIN) 0 else 1)
            d.writeInt(key.memoryKib)
            d.writeInt(key.passes)
            // Only the low 8 bits of lanes are written, and parse accepts only 1 to 8.
            d.writeByte(key.lanes)
            d.write(key.salt)
            d.write(nonce)
        }
        // The header is 4+1+1+4+4+1+16+12 = 43 bytes, which must equal headerSize in parse.
        val header = out.toByteArray()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // AAD must be supplied before doFinal; the tag then covers every header byte, so editing
        // the salt or cost fields makes decryption fail.
        cipher.updateAAD(header)
        // The output is the plaintext length plus 16 tag bytes, for example 100 bytes in gives 116
        // bytes, or 159 with the header.
        val ciphertext = cipher.doFinal(plaintext)
        return header + ciphertext
    }

    /** Which secret a backup was made with. */
    @Throws(IOException::class, NotABackupException::class)
    fun secretType(file: ByteArray): SecretType = parse(file).type

    /** Decrypt to the plaintext bytes. */
    fun decrypt(file: ByteArray, secret: String): ByteArray {
        // A bad magic, version or cost throws here, before the costly key derivation.
        val p = parse(file)
        val key = deriveKey(secret, p.salt, p.memoryKib, p.passes, p.lanes)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, p.nonce))
        // The AAD is the file's own first 43 bytes, the same bytes encrypt authenticated.
        cipher.updateAAD(file, 0, p.headerSize)
        try {
            return cipher.doFinal(file, p.headerSize, file.size - p.headerSize)
        } catch (e: AEADBadTagException) {
            // AES-GCM's auth tag means a wrong key is indistinguishable from
            // tampering — we can only report it, never partially decrypt.
            throw WrongSecretException()
        }
    }

    private class Parsed(
        val type: SecretType,
        val memoryKib: Int,
        val passes: Int,
        val lanes: Int,
        val salt: ByteArray,
        val nonce: ByteArray,
        val headerSize: Int,
    )

    @Throws(IOException::class, NotABackupException::class)
    private fun parse(file: ByteArray): Parsed {
        val headerSize = MAGIC.size + 1 + 1 + 4 + 4 + 1 + SALT_BYTES + NONCE_BYTES
        /**
         * A file of exactly 43 bytes has a header but no ciphertext or tag, so it is rejected
         * here.
         */
        if (file.size <= headerSize || !file.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw NotABackupException("This is not a JalneVia backup file")
        }
        /**
         * The stream starts after the magic and is limited to the remaining 39 header bytes.
         */
        DataInputStream(ByteArrayInputStream(file, MAGIC.size, headerSize - MAGIC.size)).use { d ->
            val version = d.readByte()
            // Any version byte other than 0x01 is reported with this message, including older or
            // corrupted values.
            if (version != FORMAT_VERSION) {
                throw NotABackupException("This backup was made by a newer JalneVia version — update JalneVia first")
            }
            val type = if (d.readByte().toInt() == 0) SecretType.PIN else SecretType.PASSWORD
            val memoryKib = d.readInt()
            val passes = d.readInt()
            // readByte is signed, so stored values 0x80 to 0xFF come back negative and fail the
            // lanes check.
            val lanes = d.readByte().toInt()
            // Sanity-bound these so a damaged header can't ask Argon2 for
            // terabytes of memory.
            if (memoryKib !in 8 * 1024..1024 * 1024 || passes !in 1..20 || lanes !in 1..8) {
                // The defaults of 65536 KiB, 3 passes and 1 lane fall inside these bounds of 8192
                // to 1048576 KiB, 1 to 20 and 1 to 8.
                throw NotABackupException("This backup file is damaged")
            }
            val salt = ByteArray(SALT_BYTES).also { d.readFully(it) }
            val nonce = ByteArray(NONCE_BYTES).also { d.readFully(it) }
            return Parsed(type, memoryKib, passes, lanes, salt, nonce, headerSize)
        }
    }

    private fun deriveKey(secret: String, salt: ByteArray, memoryKib: Int, passes: Int, lanes: Int): ByteArray {
        // The same secret, salt and cost always give the same bytes, which is how decrypt
        // reproduces the key used by encrypt.
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withMemoryAsKB(memoryKib)
            .withIterations(passes)
            .withParallelism(lanes)
            .build()
        val key = ByteArray(KEY_BYTES)
        Argon2BytesGenerator().apply {
            init(params)
            // The secret is hashed as UTF-8, and the 32-byte output buffer gives the AES-256 key
            // size.
            generateBytes(secret.toByteArray(Charsets.UTF_8), key)
        }
        return key
    }
}
