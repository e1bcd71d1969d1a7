package nl.jalnevia.app.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * JalneVia's NFC pairing protocol, in one place.
 *
 * The reader selects the card, uploads its own code chunk by chunk (PUT), then
 * downloads the card's code chunk by chunk (GET) and finishes with DONE.
 */
object NfcPairingProtocol {

    /** JalneVia's ApplicationId: the name this card answers to. */
    val AID: ByteArray = byteArrayOf(0xF0.toByte(), 0x4A, 0x56, 0x4E, 0x46, 0x43, 0x01)
    val HELLO: ByteArray = byteArrayOf(0x4A, 0x56, 0x01)

    const val CLA: Byte = 0x80.toByte()

    // "Here is one chunk of my code."
    const val INS_PUT: Byte = 0x10

    // "Give me one chunk of your code."
    const val INS_GET: Byte = 0x20

    // "I have all your chunks."
    const val INS_DONE: Byte = 0x30

    val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
    val SW_MORE = byteArrayOf(0x61, 0x00)     // more chunks follow
    val SW_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    val SW_ERROR = byteArrayOf(0x6F, 0x00)

    const val CHUNK_SIZE = 200
    const val MAX_CHUNKS = 16

    private const val TAG = "JalneViaNfc"

    fun selectCommand(): ByteArray = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID + byteArrayOf(0x00)

    /** True if [apdu] is a SELECT by name for our [AID]. */
    fun isSelect(apdu: ByteArray): Boolean =
        apdu.size >= AID.size + 5 &&
            apdu[0] == 0x00.toByte() &&
            apdu[1] == 0xA4.toByte() &&
            apdu[2] == 0x04.toByte() &&
            apdu.copyOfRange(5, AID.size + 5).contentEquals(AID)

    fun chunks(code: ByteArray): List<ByteArray> =
        (code.indices step CHUNK_SIZE).map { code.copyOfRange(it, minOf(it + CHUNK_SIZE, code.size)) }

    /**
     * Reader side: sends [myCode] to the tapped phone and returns its code, or null
     * if the tag isn't a pairing JalneVia phone or the exchange fails.
     */
    fun exchangeAsReader(tag: Tag, myCode: ByteArray): ByteArray? {
        val dep = IsoDep.get(tag) ?: return null
        try {
            dep.connect()
            dep.timeout = 2000
            val hello = dep.transceive(selectCommand())
            if (!endsWith(hello, SW_OK) || !hello.copyOf(hello.size - 2).contentEquals(HELLO)) {
                Log.d(TAG, "Not a JalneVia phone that's pairing right now.")
                return null
            }

            // PUT <i> <last> <len> <data>
            val chunks = chunks(myCode)
            chunks.forEachIndexed { i, chunk ->
                val last = if (i == chunks.lastIndex) 1 else 0
                val response = dep.transceive(
                    byteArrayOf(CLA, INS_PUT, i.toByte(), last.toByte(), chunk.size.toByte()) + chunk
                )
                if (!endsWith(response, SW_OK)) return null
            }

            // GET until the card answers SW_OK for its last chunk.
            val theirs = ByteArrayOutputStream()
            for (i in 0 until MAX_CHUNKS) {
                val response = dep.transceive(byteArrayOf(CLA, INS_GET, i.toByte(), 0x00))
                if (response.size < 2) return null
                theirs.write(response, 0, response.size - 2)
                if (endsWith(response, SW_OK)) break
                if (!endsWith(response, SW_MORE) || i == MAX_CHUNKS - 1) return null
            }

            val done = dep.transceive(byteArrayOf(CLA, INS_DONE, 0x00, 0x00))
            if (!endsWith(done, SW_OK)) return null
            return theirs.toByteArray()
        } catch (e: Exception) {
            Log.d(TAG, "NFC exchange broke off: ${e.message}")
            return null
        } finally {
            runCatching { dep.close() }
        }
    }

    /** True if [response] ends with the two status bytes [sw]. */
    fun endsWith(response: ByteArray, sw: ByteArray): Boolean =
        response.size >= 2 &&
            response[response.size - 2] == sw[0] &&
            response[response.size - 1] == sw[1]
}
