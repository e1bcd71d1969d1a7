package nl.jalnevia.app.pairing

import nl.jalnevia.app.crypto.Base64Url

/**
 * A QR code's content as text that survives chat apps: "jalnevia://" plus the content's bytes
 * (ISO-8859-1, one byte a char) in base64url. [fromText] finds the code anywhere in a pasted
 * message, or takes the whole text as the bare code.
 */
object ShareCode {
    private const val PREFIX = "jalnevia://"

    fun toText(qrContent: String): String =
        PREFIX + Base64Url.encode(qrContent.toByteArray(Charsets.ISO_8859_1))

    /** The QR content the text carries, or null when it holds no readable code. */
    fun fromText(text: String): String? {
        val start = text.indexOf(PREFIX)
        val rest = if (start >= 0) text.substring(start + PREFIX.length) else text.trim()
        val code = rest.takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }
        if (code.isEmpty()) return null
        return runCatching { String(Base64Url.decode(code), Charsets.ISO_8859_1) }.getOrNull()
    }

    /** The text shared when sending the code itself. */
    fun codeMessage(intro: String, qrContent: String): String =
        "$intro\n\nIn JalneVia, paste this code or the whole message:\n${toText(qrContent)}"

    /** The text sent along with the QR picture. */
    fun pictureCaption(intro: String): String =
        "$intro\n\nScan this QR code in JalneVia, or pick the picture there."
}
