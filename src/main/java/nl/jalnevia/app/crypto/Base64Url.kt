/*
 * Encodes bytes as unpadded base64url text and decodes base64url text back into bytes.
 */
package nl.jalnevia.app.crypto

import java.util.Base64

/** Unpadded base64url helper. */
object Base64Url {
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun encode(bytes: ByteArray): String = encoder.encodeToString(bytes)

    fun decode(text: String): ByteArray = decoder.decode(text)
}
