/*
 * Derives a 256-bit PBKDF2-HMAC-SHA256 hash from a secret and a salt, and checks a candidate by
 * re-deriving it with the same salt and comparing the bytes. Callers must keep the salt from
 * generateSalt next to the stored hash, because matches needs both.
 */
package nl.jalnevia.app.data.crypto

import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Hashes and verifies the app-lock PIN/passphrase using PBKDF2 (JCA, no extra dependency).
 */
object AppLockCredential {
    /**
     * Changing ITERATIONS or KEY_LENGTH_BITS makes hashes stored earlier stop matching.
     */
    private const val ITERATIONS = 120_000
    private const val KEY_LENGTH_BITS = 256
    private const val SALT_LENGTH_BYTES = 16

    fun generateSalt(): ByteArray = ByteArray(SALT_LENGTH_BYTES).also { SecureRandom().nextBytes(it) }

    fun hash(secret: String, salt: ByteArray): ByteArray {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, KEY_LENGTH_BITS)
        return factory.generateSecret(spec).encoded
    }

    fun matches(secret: String, salt: ByteArray, expectedHash: ByteArray): Boolean =
        Arrays.equals(hash(secret, salt), expectedHash)
}
