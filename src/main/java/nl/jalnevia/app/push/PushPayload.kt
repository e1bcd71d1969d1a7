package nl.jalnevia.app.push

import nl.jalnevia.app.crypto.Base64Url

/**
 * The body bytes of a push delivery: the bytes [PushSender] has already encrypted, carried
 * base64url-encoded.
 */
object PushPayload {

    /** Upper bound on the size of a push body, in bytes. */
    const val MAX_PUSH_BYTES: Int = 3993

    /** base64url-encodes [sealed] (the encrypted Web-Push body) into the bytes to hand to the distributor. */
    fun encode(sealed: ByteArray): ByteArray = Base64Url.encode(sealed).toByteArray(Charsets.US_ASCII)

    /**
     * base64url-decodes [content]; passes it through unchanged if it is empty or contains any byte
     * outside the base64url alphabet.
     */
    fun decode(content: ByteArray): ByteArray {
        // Bytes are widened to chars, so any non-ASCII byte fails the alphabet check. '=' padding
        // is also outside the alphabet, so padded text passes through undecoded. Empty input
        // returns the same array.
        if (content.isEmpty() || !content.all { it.toInt().toChar().isBase64UrlChar() }) return content
        return Base64Url.decode(String(content, Charsets.US_ASCII))
    }

    private fun Char.isBase64UrlChar(): Boolean =
        this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '-' || this == '_'
}
