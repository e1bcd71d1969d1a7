package nl.jalnevia.app.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * The card side: selected by a reader, we take its code and hand over ours.
 * Outside a pairing session ([NfcPairingSession.myCode] is null) it answers
 * SW_NOT_FOUND.
 */
class NfcPairingService : HostApduService() {

    private var selected = false
    private var theirCodeComplete = false
    private var theirCode = ByteArrayOutputStream()
    private var myChunks: List<ByteArray> = emptyList()

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        val myCode = NfcPairingSession.myCode ?: return NfcPairingProtocol.SW_NOT_FOUND
        NfcPairingSession.lastCardActivityAt = System.currentTimeMillis()
        // SELECT: a reader found us — prepare our chunks and start fresh.
        if (NfcPairingProtocol.isSelect(apdu)) {
            selected = true
            theirCode = ByteArrayOutputStream()
            theirCodeComplete = false
            myChunks = NfcPairingProtocol.chunks(myCode)
            return NfcPairingProtocol.HELLO + NfcPairingProtocol.SW_OK
        }

        if (!selected || apdu.size < 4 || apdu[0] != NfcPairingProtocol.CLA) {
            return NfcPairingProtocol.SW_ERROR
        }
        val ins = apdu[1]
        val index = apdu[2].toInt() and 0xFF

        return when (ins) {
            // PUT <i> <last> <len> <data> — store one chunk of their code.
            NfcPairingProtocol.INS_PUT -> {
                val len = apdu.getOrNull(4)?.toInt()?.and(0xFF) ?: return NfcPairingProtocol.SW_ERROR
                if (apdu.size < 5 + len || index >= NfcPairingProtocol.MAX_CHUNKS) {
                    return NfcPairingProtocol.SW_ERROR
                }
                theirCode.write(apdu, 5, len)
                if (apdu[3] == 1.toByte()) theirCodeComplete = true
                NfcPairingProtocol.SW_OK
            }

            // GET <i> — send one chunk. SW_OK means this was the last one;
            // SW_MORE keeps it coming.
            NfcPairingProtocol.INS_GET -> {
                val chunk = myChunks.getOrNull(index)
                    ?: return NfcPairingProtocol.SW_ERROR
                chunk + if (index == myChunks.lastIndex) NfcPairingProtocol.SW_OK
                        else NfcPairingProtocol.SW_MORE
            }

            // DONE — the reader has our code and we have theirs. Hand it to the
            // session.
            NfcPairingProtocol.INS_DONE -> {
                if (!theirCodeComplete) return NfcPairingProtocol.SW_ERROR
                Log.d(TAG, "NFC exchange complete (card side).")
                NfcPairingSession.complete(theirCode.toByteArray())
                selected = false
                NfcPairingProtocol.SW_OK
            }

            else -> NfcPairingProtocol.SW_ERROR
        }
    }

    override fun onDeactivated(reason: Int) {
        selected = false
    }

    private companion object {
        const val TAG = "JalneViaNfc"
    }
}
