package nl.jalnevia.app.nfc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The handoff between the NFC service (a system-started HostApduService) and the UI
 * that is waiting for a peer's code.
 */
object NfcPairingSession {

    /** Our current code while waiting for a peer. Null = nobody is waiting. */
    @Volatile var myCode: ByteArray? = null
        private set

    /** When the card side last received a command while a code was set. */
    @Volatile var lastCardActivityAt: Long = 0L

    private val _peerCode = MutableStateFlow<ByteArray?>(null)
    val peerCode: StateFlow<ByteArray?> = _peerCode

    /** Start waiting for a peer with a single-use code. */
    fun start(code: ByteArray) {
        _peerCode.value = null
        myCode = code
    }

    /** Stop waiting for a peer (leaving the screen without a handoff). */
    fun stop() {
        myCode = null
    }

    /** The service delivers the peer's code here; only the first one is kept. */
    fun complete(peer: ByteArray) {
        if (myCode != null && _peerCode.compareAndSet(null, peer)) {
            myCode = null
        }
    }
}
